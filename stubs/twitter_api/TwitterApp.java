// Stand-in for Twitter's sign-in and status updates, which can't be reached from here: signing in
// succeeds at once, and statuses go to a timeline kept in memory, which refuses a status that it
// already holds, as Twitter does.
package twitter_api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TwitterApp {
	/**
	 * The stand-in's timeline, newest status last.
	 */
	public static final List<String> timeline = Collections.synchronizedList(new ArrayList<String>());
	private TwDialogListener listener;
	private boolean signedIn = false;

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	public TwitterApp(Context context, String consumerKey, String consumerSecret) {
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		return signedIn;
	}

	/**
	 * Signs in at once, as if the user had accepted.
	 */
	public void authorize() {
		signedIn = true;
		listener.onComplete("");
	}

	/**
	 * The stand-in keeps no accounts, so the name is empty.
	 */
	public String getUsername() {
		return "";
	}

	public void updateStatus(String status) throws Exception {
		if (!signedIn) throw new Exception("not signed in");
		if (timeline.contains(status)) throw new Exception("duplicate status");
		timeline.add(status);
	}
}
