package com.wellerix.enterprise;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A JSON serializable map whose keys need not be strings: the keys and the values are two
 * parallel lists, entry i being keys[i] to values[i].
 */
public class SerializableMap<K, V> {
  /**
   * Both lists must stay the same length and in step; nothing here enforces it.
   */
  private List<K> keys = Lists.newArrayList();
  private List<V> values = Lists.newArrayList();

  public List<K> getKeys() {
    return keys;
  }

  public void setKeys(List<K> keys) {
    this.keys = keys;
  }

  public List<V> getValues() {
    return values;
  }

  public void setValues(List<V> values) {
    this.values = values;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SerializableMap)) {
      return false;
    }
    SerializableMap<?, ?> that = (SerializableMap<?, ?>) obj;
    // Order counts: the same entries in another order are not equal.
    return Objects.equal(keys, that.keys) && Objects.equal(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(keys, values);
  }
}
