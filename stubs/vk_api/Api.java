// Stand-in for VK's sign-in and wall, which can't be reached from here: the sign-in address of
// VK's OAuth implicit flow, and a wall kept in memory.
package vk_api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Api {
	public static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";
	/**
	 * The stand-in's wall, newest post last.
	 */
	public static final List<String> wall = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * VK answers this address, once the user has signed in, with a redirect to REDIRECT_URL whose
	 * fragment carries access_token.
	 */
	public static String getUrl() {
		return "https://oauth.vk.com/authorize?client_id=0&scope=wall&display=mobile&response_type=token&redirect_uri="
				+ REDIRECT_URL;
	}

	public static void wallPost(String accessToken, String message) {
		if (accessToken == null || accessToken.isEmpty()) throw new IllegalStateException("not signed in");
		wall.add(message);
	}
}
