/*
 * Preference for the order of card track data, where each constant holds a short value and a
 * longer description, and parsing accepts either form.
 */
package com.solralio.etim.shared;

public enum TrackOrder {
	TWO_ONE("2-1", "TRACK2-TRACK1"),
	ONE_TWO("1-2", "TRACK1-TRACK2"),
	GLOBAL("(use global)", "(use global)");
	
	public final String value;
	public final String description;
	
	public static String getKey() {
		return "TRACK_DATA_ORDER_PREF_";
	}
	private TrackOrder(String value, String description) {
		this.value = value;
		this.description = description;
	}
	
	@Override
	public String toString(){
		// Prints the short form, so toString output parses back through parseTrackString.
		return value;
	}
	
	public static TrackOrder parseTrackString (String trackOrderDesc) {
		for (TrackOrder trackOrder : TrackOrder.values()){
			if (trackOrder.value.equals(trackOrderDesc) || trackOrder.description.equals(trackOrderDesc) ) {
				return trackOrder;
			}
		}
		// Any unmatched input, null included, yields GLOBAL and never throws, because equals is
		// called on the constant's own text.
		return GLOBAL;
	}
}
