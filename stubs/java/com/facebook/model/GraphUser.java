// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook.model;

/** Reads "id", "name", "first_name" and "last_name"; null when absent. */
public interface GraphUser extends GraphObject {
	String getId();
	String getName();
	String getFirstName();
	String getLastName();
}
