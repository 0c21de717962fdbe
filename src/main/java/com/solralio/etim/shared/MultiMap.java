/*
 * Declares a map whose keys each hold a list of values, with operations to add, replace, read and
 * remove values within each key's list.
 */
package com.solralio.etim.shared;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MultiMap<K,V> extends Map<K,V>
{
    V add(String key, V v);
    void puts(String key, List<V> values);
    void adds(String key, List<V> values);
    void adds(MultiMap<K, ? extends V> mapMulti);
    List<V> gets(String key);
    int remove(String key, V value);
    V removeFirst(String key);
    V removeLast(String key);
    Set<Map.Entry<String, List<V>>> entryListSet();
}
