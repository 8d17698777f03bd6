// Stand-in for the Facebook Android SDK 3's SessionState: the states that the Session stand-in goes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED
}
