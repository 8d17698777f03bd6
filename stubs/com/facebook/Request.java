// Stand-in for the Facebook Android SDK 3's Request, which can't reach Facebook from here: a post
// goes to a feed kept in memory, and only from a session that holds publish_actions. As Facebook
// does, the feed refuses a post that repeats an earlier one's name and link.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Request {
	/**
	 * The stand-in's feed: each accepted post, oldest first. A post's id is its place in it.
	 */
	public static final List<Request> feed = Collections.synchronizedList(new ArrayList<Request>());
	private final Session session;
	public final String graphPath;
	public final Bundle parameters;
	final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	Response executeAndWait() {
		if (session == null || !session.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action"));
		}
		synchronized (feed) {
			for (Request post : feed) {
				if (Objects.equals(post.parameters.getString("name"), parameters.getString("name"))
						&& Objects.equals(post.parameters.getString("link"), parameters.getString("link"))) {
					return new Response(null, new FacebookRequestError("(#506) Duplicate status message"));
				}
			}
			feed.add(this);
		}
		try {
			return new Response(new JSONObject().put("id", String.valueOf(feed.size())), null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
