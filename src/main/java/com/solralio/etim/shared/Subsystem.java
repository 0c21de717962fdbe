/*
 * Contract for a component that is initialized under a name and can later be reloaded, with both
 * steps reporting failure through ETIMException.
 */
package com.solralio.etim.shared;

public interface Subsystem {

	public void initialize(String name) throws ETIMException;

	public void reload() throws ETIMException;
}
