/*
 * A multi-valued map keyed by String, where each key holds a list of values in a ConcurrentHashMap
 * that is created only on the first write. Map-style methods such as get, remove and putAll treat
 * the first list element as the key's value, while gets, puts, adds, add and the remove variants
 * work on the whole list. Until a write creates the inner map, every read returns an empty, zero,
 * false or null result. Typed getters go through getString, which stringifies the first value, and
 * then parse and clamp it. The encryption helpers and the copy helpers write through put or the
 * subclass's putString.
 */
package com.solralio.etim.shared;

import com.solralio.encryption_1_0_0.EncryptionManager;
import com.solralio.encryption_1_0_0.EncryptionManagerException;
import com.solralio.etim.common.Strings;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A multi-valued map that takes a String key and stores a list of values per
 * key in an underlying ConcurrentHashMap. It also has helper methods for
 * retrieving any value as a String, a number or an enabled flag.
 */
public abstract class DataMap<V> implements MultiMap<String, V>
{
  /**
   * Used only by the encryption helpers, for trace and error output.
   */
  private final Logger log;
  /**
   * Null until the first write. Each key maps to a mutable ArrayList owned by this map, and the
   * removal methods delete a key once its list is empty.
   */
  private java.util.concurrent.ConcurrentHashMap<String, java.util.List<V>> _innerMap;

  protected DataMap(Logger log)
  {
    this.log = log;
  }

  @Override
  public void clear()
  {
    if (null != _innerMap)
    {
      _innerMap.clear();
    }
  }

  @Override
  public boolean containsKey(Object key)
  {
    return null == _innerMap ? false : _innerMap.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value)
  {
    return null == _innerMap ? false : values().contains(value);
  }

  /**
   * Builds one entry per stored value, so a key with three values yields three entries. Because
   * this is a HashSet snapshot, a value repeated under the same key collapses into one entry, and
   * changes to the set are not written back.
   */
  @Override
  public Set<Map.Entry<String, V>> entrySet()
  {
    Set<Map.Entry<String, V>> entrySet;
    if (null == _innerMap)
    {
      entrySet = new HashSet<Map.Entry<String, V>>(0);
    }
    else
    {
      entrySet = new HashSet<Map.Entry<String, V>>();
      for (Map.Entry<String, java.util.List<V>> innerEntry : _innerMap
          .entrySet())
      {
        for (V value : innerEntry.getValue())
        {
          entrySet.add(new AbstractMap.SimpleEntry<String, V>(innerEntry
              .getKey(), value));
        }
      }
    }
    return entrySet;
  }

  @Override
  public Set<Map.Entry<String, java.util.List<V>>> entryListSet()
  {
    Set<Map.Entry<String, java.util.List<V>>> entrySet;
    if (null == _innerMap)
    {
      entrySet = new HashSet<Map.Entry<String, java.util.List<V>>>(0);
    }
    else
    {
      // Returns the inner map's live entry view, so changes made to these lists reach this map;
      // the empty case above returns a detached set.
      entrySet = _innerMap.entrySet();
    }
    return entrySet;
  }

  @Override
  public V get(Object key)
  {
    V value = null;
    if (null != _innerMap)
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      if (null != tmpValue && !tmpValue.isEmpty())
      {
        value = tmpValue.get(0);
      }
    }
    return value;
  }

  @Override
  public java.util.List<V> gets(String key)
  {
    // Returns the stored list itself, not a copy, or null when the key is absent.
    return null == _innerMap ? null : _innerMap.get(key);
  }

  @Override
  public boolean isEmpty()
  {
    return null == _innerMap ? true : 0 == size();
  }

  @Override
  public Set<String> keySet()
  {
    // When the inner map exists this is a live key view; otherwise it is a fresh empty set.
    return null == _innerMap ? new HashSet<String>(0) : _innerMap.keySet();
  }

  @Override
  public V put(String key, V value)
  {
    if (null == this._innerMap)
    {
      createInstance();
    }
    // Replaces the key's whole list with a single-element list, dropping earlier values. The value
    // passed in is returned, not the previous one.
    java.util.List<V> tmpValue = new java.util.ArrayList<V>(Arrays
        .asList(value));
    _innerMap.put(key, tmpValue);
    return value;
  }

  @Override
  public void puts(String key, java.util.List<V> list)
  {
    if (null == list)
    {
      return;
    }
    if (null == this._innerMap)
    {
      createInstance();
    }
    // Copied so that later changes to the caller's list do not reach this map.
    java.util.List<V> tmpValue = new java.util.ArrayList<V>(list);
    _innerMap.put(key, tmpValue);
    return;
  }

  @Override
  public void adds(String key, java.util.List<V> list)
  {
    if (null == this._innerMap)
    {
      createInstance();
      java.util.List<V> tmpValue = new java.util.ArrayList<V>(list);
      _innerMap.put(key, tmpValue);
    }
    else if (!this._innerMap.containsKey(key))
    {
      java.util.List<V> tmpValue = new java.util.ArrayList<V>(list);
      _innerMap.put(key, tmpValue);
    }
    else
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      if (tmpValue == null)
      {
        tmpValue = new java.util.ArrayList<V>();
      }
      // Appends in place to the list already held by the map, so no put back is needed.
      tmpValue.addAll(list);
    }
    return;
  }

  @Override
  public V add(String key, V value)
  {
    // Appends one value, creating a single-element list for a new key. For example, add("K","a")
    // then add("K","b") leaves gets("K") = [a, b] and get("K") = a.
    if (null == this._innerMap)
    {
      createInstance();
      java.util.List<V> tmpValue = new java.util.ArrayList<V>(Arrays
          .asList(value));
      _innerMap.put(key, tmpValue);
    }
    else if (!this._innerMap.containsKey(key))
    {
      java.util.List<V> tmpValue = new java.util.ArrayList<V>(Arrays
          .asList(value));
      _innerMap.put(key, tmpValue);
    }
    else
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      if (tmpValue == null)
      {
        tmpValue = new java.util.ArrayList<V>();
      }
      tmpValue.add(value);
      _innerMap.put(key, tmpValue);
    }
    return value;
  }

  @Override
  public void putAll(Map<? extends String, ? extends V> t)
  {
    if (null != t)
    {
      if (null == this._innerMap)
      {
        createInstance();
      }
      // From another DataMap, only the first value of each non-empty key is copied, and it
      // replaces this map's list for that key. From a plain Map, each entry replaces the list for
      // its key.
      if (t instanceof DataMap<?>)
      {
        DataMap<V> _t = (DataMap<V>) t;
        for (Map.Entry<String, java.util.List<V>> entry : _t.entryListSet())
        {
          if (!entry.getValue().isEmpty())
          {
            this.put(entry.getKey(), entry.getValue().get(0));
          }
        }
      }
      else
      {
        for (Map.Entry<? extends String, ? extends V> entry : t.entrySet())
        {
          this.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  @Override
  public void adds(MultiMap<String, ? extends V> t)
  {
    if (null != t)
    {
      if (null == this._innerMap)
      {
        createInstance();
      }
      // The argument must be a DataMap, since any other MultiMap fails this cast with
      // ClassCastException. Each value is appended through add, so existing values stay ahead of
      // the copied ones.
      DataMap<V> _t = (DataMap<V>) t;
      for (Map.Entry<String, java.util.List<V>> entry : _t.entryListSet())
      {
        for (V value : entry.getValue())
        {
          this.add(entry.getKey(), value);
        }
      }
    }
  }

  @Override
  public V remove(Object key)
  {
    if (null == _innerMap)
    {
      return null;
    }
    // Drops every value for the key but returns only the first.
    java.util.List<V> tmpValue = _innerMap.remove(key);
    if (null == tmpValue || tmpValue.isEmpty())
    {
      return null;
    }
    return tmpValue.get(0);
  }

  @Override
  public V removeFirst(String key)
  {
    V rVal;
    if (null == _innerMap)
    {
      rVal = null;
    }
    else
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      // Removes only the first value. The key is deleted once its list empties, so containsKey
      // never reports a key left with an empty list.
      rVal = null != tmpValue && !tmpValue.isEmpty() ? tmpValue.remove(0)
          : null;
      if (null != tmpValue && tmpValue.isEmpty())
      {
        _innerMap.remove(key);
      }
    }
    return rVal;
  }

  @Override
  public V removeLast(String key)
  {
    V rVal;
    if (null == _innerMap)
    {
      rVal = null;
    }
    else
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      rVal = null != tmpValue && !tmpValue.isEmpty() ? tmpValue
          .remove(tmpValue.size() - 1) : null;
      if (null != tmpValue && tmpValue.isEmpty())
      {
        _innerMap.remove(key);
      }
    }
    return rVal;
  }

  /**
   * Removes every element equal to value and returns how many were removed. For example, [a, b, a]
   * with value a returns 2 and leaves [b].
   */
  @Override
  public int remove(String key, V value)
  {
    int count;
    if (null == _innerMap)
    {
      count = 0;
    }
    else
    {
      java.util.List<V> tmpValue = _innerMap.get(key);
      if (null == tmpValue || tmpValue.isEmpty())
      {
        count = 0;
      }
      else
      {
        count = 0;
        Iterator<V> it = tmpValue.iterator();
        while (it.hasNext())
        {
          V tmpV = it.next();
          if (tmpV.equals(value))
          {
            it.remove();
            count++;
          }
        }
        if (tmpValue.isEmpty())
        {
          _innerMap.remove(key);
        }
      }
    }
    return count;
  }

  @Override
  public int size()
  {
    // Counts keys, not values: a key holding three values counts once here, while values().size()
    // counts three.
    return null == _innerMap ? 0 : _innerMap.size();
  }

  @Override
  public Collection<V> values()
  {
    Collection<V> values;
    if (null == _innerMap)
    {
      values = new java.util.ArrayList<V>(0);
    }
    else
    {
      values = new java.util.ArrayList<V>();
      // The result is a flattened copy whose key order follows ConcurrentHashMap iteration, which
      // is unspecified.
      for (java.util.List<V> l : _innerMap.values())
      {
        for (V v : l)
        {
          values.add(v);
        }
      }
    }
    return values;
  }

  public void migrateElement(String fromKey, String toKey)
  {
    // Moves only the first value, and the other values under fromKey are lost. If fromKey is
    // absent, remove returns null and toKey ends up holding a single-null list.
    this.put(toKey, this.remove(fromKey));
  }

  public void copyElement(DataMap<?> other, String key, String defaultValue)
  {
    // Copies the other map's first value as text, or defaultValue when the key is absent, through
    // the subclass's putString.
    putString(key, other.getString(key, defaultValue));
  }

  public void copyElements(DataMap<?> other, String... keys)
  {
    String value;
    for (String key : keys)
    {
      value = other.getString(key, null);
      // Keys whose value fails Strings.isNullOrWhiteSpace are skipped, so any value already stored
      // here under that key is kept.
      if (!Strings.isNullOrWhiteSpace(value))
      {
        putString(key, value);
      }
    }
  }

  public String getDecryptedString(String key, String encryptionKey)
  {
    return getDecryptedString(key, encryptionKey, null);
  }

  public String getDecryptedString(String key, String encryptionKey,
      String defaultValue)
  {
    log.trace("getDecryptedString(): ENTER");
    EncryptionManager em = EncryptionManager.getBlowFishInstance();
    try
    {
      // Decrypts the stored text, or defaultValue when the key is absent. On
      // EncryptionManagerException the method logs and returns null, not the default.
      String rVal = em.decryptString(encryptionKey, this.getString(key,
          defaultValue));
      log.trace("getDecryptedString(): EXIT II");
      return rVal;
    }
    catch (EncryptionManagerException e)
    {
      log.error("getDecryptedString(): " + e.getMessage());
      log.trace("getDecryptedString(): EXIT I");
      return null;
    }
  }

  public final double getDouble(String key, double defaultValue)
  {
    // The default is passed as text so that an absent key parses back to it. Unparsable text also
    // yields the default, and Double.parseDouble tolerates surrounding whitespace, so " 2.5 "
    // gives 2.5.
    String value = getString(key, String.valueOf(defaultValue));
    try
    {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException nfe)
    {
      return defaultValue;
    }
  }

  public final double getDouble(String key, double defaultValue, double maxValue)
  {
    double rVal = getDouble(key, defaultValue);
    // Applies only an upper bound; a value above maxValue is lowered to it.
    rVal = rVal > maxValue ? maxValue : rVal;
    return rVal;
  }

  public final double getDouble(String key, double defaultValue,
      double minValue, double maxValue)
  {
    // The maximum is applied before the minimum, so when minValue exceeds maxValue the result is
    // always minValue. For example, with min 10 and max 5, a value of 7 becomes 5 and then 10.
    double rVal = getDouble(key, defaultValue, maxValue);
    rVal = rVal < minValue ? minValue : rVal;
    return rVal;
  }

  public final int getInteger(String key, int defaultValue)
  {
    // Integer.parseInt rejects "12.5", " 12" and values outside the int range, and all of these
    // return defaultValue.
    String value = getString(key, String.valueOf(defaultValue));
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException nfe)
    {
      return defaultValue;
    }
  }

  public final int getInteger(String key, int defaultValue, int minValue)
  {
    int rVal = getInteger(key, defaultValue);
    rVal = rVal < minValue ? minValue : rVal;
    return rVal;
  }

  public final int getInteger(String key, int defaultValue, int minValue,
      int maxValue)
  {
    // Here the minimum is applied first, so when minValue exceeds maxValue the result is always
    // maxValue.
    int rVal = getInteger(key, defaultValue, minValue);
    rVal = rVal > maxValue ? maxValue : rVal;
    return rVal;
  }

  public String getString(String key, String defaultValue)
  {
    final Object o = this.get(key);
    String rVal;
    if (null == o)
    {
      rVal = defaultValue;
    }
    else
    {
      // With several values only the first is seen, converted through its toString.
      rVal = o.toString();
    }
    return rVal;
  }

  public boolean hasEnabled(String key, boolean defaultValue)
  {
    // Absent keys map to "" and therefore to the default; the upper-casing makes matching
    // case-insensitive.
    String str = getString(key, "").toUpperCase();
    boolean rVal;
    if (str.isEmpty())
    {
      rVal = defaultValue;
    }
    else
    {
      // Only the first character decides most cases, so "yes", "nope" and "10" resolve from it
      // alone. Text starting with O falls to the default branch, where only exact "ON" or "OFF"
      // count; for example "off" gives false and "ONE" gives defaultValue.
      switch (str.charAt(0))
      {
        case '0':
        case 'F':
        case 'N':
          rVal = false;
          break;
        case '1':
        case 'T':
        case 'Y':
          rVal = true;
          break;
        default:
          rVal = "ON".equals(str) ? true : "OFF".equals(str) ? false
              : defaultValue;
          break;
      }
    }
    return rVal;
  }

  public void putEncryptedString(String key, String value, String encryptionKey)
  {
    // A null value is ignored, leaving any stored values unchanged.
    if (null == value)
    {
      return;
    }
    EncryptionManager em = EncryptionManager.getBlowFishInstance();
    try
    {
      // The encrypted text is stored through an unchecked cast to V and replaces every value for
      // the key. If encryption fails, the map is left unchanged.
      this.put(key, (V) em.encryptString(encryptionKey, value));
    }
    catch (EncryptionManagerException e)
    {
      log.error(e.getMessage());
    }
  }

  public void putProperties(Map<?, ?> map)
  {
    for (Object obj : map.keySet())
    {
      // Keys that are null or whose text is empty are skipped; each value is stored through its
      // toString.
      if (obj!= null && obj.toString().length() > 0)
      {
        this.putString(obj.toString(), map.get(obj).toString());
      }
    }
  }

  /**
   * Subclasses decide how the text becomes a stored value; copyElement, copyElements and
   * putProperties write only through this method.
   */
  public abstract void putString(String key, String value);

  public abstract void addString(String key, String value);

  public void removeElements(String... keys)
  {
    for (String key : keys)
    {
      // Removes all values for each key; absent keys are ignored.
      this.remove(key);
    }
  }

  public final List<String> sortedKeyList()
  {
    Set<String> keys = keySet();
    List<String> sortedKeys = new ArrayList<String>(keys);
    // Natural String order is case-sensitive, so "Z" sorts before "a".
    Collections.sort(sortedKeys);
    return sortedKeys;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // super.clone shares the inner map and its lists, so the field is cleared and refilled through
    // adds(this). That gives the clone its own map and lists, while the value objects themselves
    // stay shared.
    DataMap<V> clone = (DataMap<V>) super.clone();
    clone._innerMap = null;
    clone.adds(this);
    return clone;
  }

  private void createInstance()
  {
    synchronized (this)
    {
      // Checked again inside the lock so that a caller that waited does not replace a map another
      // caller has just created.
      if (null == _innerMap)
      {
        _innerMap = new java.util.concurrent.ConcurrentHashMap<String, java.util.List<V>>();
      }
    }
    return;
  }
}
