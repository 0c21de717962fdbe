/*
 * Tests PropertyMap as a map that holds a list of values under each key: removing values one at a
 * time from either end or by value, finding a stored value, treating a key with an empty list as
 * absent, and clamping a double read from a string.
 */
package com.solralio.etim.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DataMapTest {

    /**
     * Adds each value under A in order, keeping duplicates.
     */
    private static PropertyMap valuesOfA(String... values) {
        PropertyMap map = new PropertyMap();
        for (String value : values) {
            map.addString("A", value);
        }
        return map;
    }

    @Test
    public void removingOneValueKeepsTheOthersUnderTheKey() {
        PropertyMap map = valuesOfA("1", "2", "3", "2");
        // Trace: [1,2,3,2] loses its first value to become [2,3,2], then its last to become [2,3];
        // remove by value returns a count of 1 and leaves [3], and removing that last value drops
        // the key.
        assertEquals("1", map.removeFirst("A"));
        assertEquals("2", map.removeLast("A"));
        assertEquals(Arrays.<Object>asList("2", "3"), map.gets("A"));
        assertEquals(1, map.remove("A", "2"));
        assertEquals(Arrays.<Object>asList("3"), map.gets("A"));
        assertEquals("3", map.removeFirst("A"));
        assertFalse(map.containsKey("A"));
    }

    @Test
    public void findsAStoredValue() {
        PropertyMap map = valuesOfA("1", "2");
        assertTrue(map.containsValue("2"));
        assertFalse(map.containsValue("3"));
    }

    @Test
    public void aKeyWithNoValuesGivesNull() {
        PropertyMap map = new PropertyMap();
        // The key exists but holds no value.
        map.puts("A", new ArrayList<Object>());
        assertNull(map.get("A"));
        assertNull(map.remove("A"));
    }

    @Test
    public void clampsADoubleBetweenItsBounds() {
        PropertyMap map = new PropertyMap();
        map.putString("D", "5");
        // The last two arguments are the bounds: 5 stays 5.0, -3 becomes 1.0 and 30 becomes 10.0.
        assertEquals(5.0, map.getDouble("D", 0.0, 1.0, 10.0), 0.0);
        map.putString("D", "-3");
        assertEquals(1.0, map.getDouble("D", 0.0, 1.0, 10.0), 0.0);
        map.putString("D", "30");
        assertEquals(10.0, map.getDouble("D", 0.0, 1.0, 10.0), 0.0);
    }
}
