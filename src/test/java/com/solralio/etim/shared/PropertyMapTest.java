/*
 * Checks that PropertyMap survives a store and load through a file with a header, and that a copy
 * can change without touching its original.
 */
package com.solralio.etim.shared;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class PropertyMapTest {

    @Test
    public void storesAHeaderAsAComment() throws Exception {
        PropertyMap map = new PropertyMap();
        map.putString("A", "1");
        map.putString("B", "2");
        File file = new File("property-map-test.properties");
        // The header is written as a comment, so the loaded map holds only the two entries.
        map.store(file, "settings");

        PropertyMap loaded = new PropertyMap();
        loaded.load(file);
        // The file is deleted before the asserts, so a failing assert does not leave it in the
        // working directory.
        file.delete();
        assertEquals("1", loaded.getString("A", null));
        assertEquals(2, loaded.size());
    }

    @Test
    public void aCopyChangesApartFromItsOriginal() {
        PropertyMap map = new PropertyMap();
        map.putString("A", "1");
        // Changing a value and adding a key in the copy must leave the original with its one
        // entry.
        PropertyMap copy = PropertyMap.copy(map);
        copy.putString("A", "2");
        copy.putString("B", "3");
        assertEquals("1", map.getString("A", null));
        assertEquals(1, map.size());
    }
}
