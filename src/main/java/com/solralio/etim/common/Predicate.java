/*
 * Callback testing one input; XmlNodes.where uses it to filter nodes.
 */
package com.solralio.etim.common;

public interface Predicate<T>
{
  boolean eval( T input );
}
