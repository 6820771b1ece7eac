/*
 * Holds one user row parsed from an FQL response. Every field defaults to an empty string, so a
 * missing avatar reads as "" rather than null.
 */
package com.ralvivo.stormofmagic;

public class FBUserData {
	public String firstName = "";
	public String lastName = "";
	public String uid 	= "";
	public String avatarURL = "";
	
	public FBUserData() {
	}
	
	public FBUserData(String uid, String first, String last, String avatarURL)
	{
		this.uid = uid;
		this.firstName = first;
		this.lastName = last;
		this.avatarURL = avatarURL;
	}
	
	public String getFirstName() 	{ return firstName; }
	public String getLastName() 	{ return lastName; }
	public String getUID() 			{ return uid; }
	public String getAvatarURL() 	{ return avatarURL; }
}
