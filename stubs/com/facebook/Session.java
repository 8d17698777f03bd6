// Stand-in for the Facebook Android SDK 3's Session, which can't reach Facebook from here: signing in
// and granting permissions succeed at once, as if the user had accepted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Signs the user in, makes the new session the active one and calls back.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.callback = callback;
		session.changeState(SessionState.OPENED);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		callback = openRequest.callback;
		changeState(SessionState.OPENED);
	}

	/**
	 * Grants the permissions and calls the open request's callback again.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * The stand-in shows no login screen, so no result is left to handle.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	/**
	 * The state changes now; the callback comes later on the main thread, as the user's answer does.
	 */
	private void changeState(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null) callback.call(Session.this, newState, null);
			}
		});
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state != SessionState.CREATED;
	}

	/**
	 * Nothing closes a session here.
	 */
	public boolean isClosed() {
		return false;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}
}
