/*
 * Callback that maps a value to one of the same type and may throw.
 */
package com.solralio.etim.common;

public interface Function<T>
{
  T call( T input ) throws Exception;
}
