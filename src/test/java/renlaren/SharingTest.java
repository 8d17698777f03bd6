/*
 * Presses the Facebook, Twitter and VK share buttons on Menu and GetScore, then checks the
 * in-memory Request.feed, TwitterApp.timeline and Api.wall. Each test clears its list first,
 * because these lists are static. Results come back through the main looper from other threads, so
 * the waits use settle. A success toast marks an accepted post.
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static renlaren.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalroro.renlaren.R;
import com.facebook.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import twitter_api.TwitterApp;
import vk_api.Api;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private static String scoreMessage(Activity screen, int scores) {
		// A score screen shares sharing_title1, the score and sharing_title2, joined by spaces;
		// the menu shares sharing_title3.
		return screen.getString(R.string.sharing_title1) + " " + scores + " " + screen.getString(R.string.sharing_title2);
	}

	/** Clicks a share button and waits for the success toast. */
	private static void share(Activity screen, int button) throws InterruptedException {
		// The count before the click lets the wait spot exactly one new toast.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		settle(() -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals(screen.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookPostsTheMessageAndLinkFromMenuAndScoreScreen() throws InterruptedException {
		Request.feed.clear();
		Menu menu = startMenu();
		share(menu, R.id.fbBut);
		GetScore screen = ScoresTest.scoreScreen(150, 1);
		share(screen, R.id.fbBut);
		String[] messages = {menu.getString(R.string.sharing_title3), scoreMessage(screen, 150)};
		// There is one post per screen. Each goes to me/feed with its message as name and the Play
		// link as link.
		assertEquals(2, Request.feed.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("me/feed", Request.feed.get(i).graphPath);
			assertEquals(messages[i], Request.feed.get(i).parameters.getString("name"));
			assertEquals(menu.getString(R.string.googlePlayLink), Request.feed.get(i).parameters.getString("link"));
		}

		// Facebook refuses the same post again, and the score screen then shows no success.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.fbBut).performClick();
		// Request refuses a post whose name and link match an earlier one. GetScore logs a line
		// starting "error", and the test waits for that line instead of a toast.
		settle(() -> ShadowLog.getLogsForTag(GetScore.LOGTAG).stream().anyMatch(log -> log.msg.startsWith("error")));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(2, Request.feed.size());
	}

	@Test
	public void twitterSignsInOnceThenPostsAtOnce() throws InterruptedException {
		TwitterApp.timeline.clear();
		Menu menu = startMenu();
		String link = menu.getString(R.string.googlePlayLink), message = menu.getString(R.string.sharing_title3);
		share(menu, R.id.twiBut);
		share(menu, R.id.twiBut);
		GetScore screen = ScoresTest.scoreScreen(75, 2);
		share(screen, R.id.twiBut);
		share(screen, R.id.twiBut);
		// The menu's two posts come first, then the score screen's two. In each pair the link
		// follows the message once after a space and once after a newline, so the second post is
		// not a repeat.
		assertEquals(Arrays.asList(message + " " + link, message + "\n" + link,
				scoreMessage(screen, 75) + "\n" + link, scoreMessage(screen, 75) + " " + link), TwitterApp.timeline);

		// A third share repeats the second status, which Twitter refuses.
		for (Activity sharer : new Activity[] {menu, screen}) {
			int toasts = ShadowToast.shownToastCount();
			sharer.findViewById(R.id.twiBut).performClick();
			settle(() -> ShadowToast.shownToastCount() == toasts + 1);
			// The refusal still shows a toast, but not the success text.
			assertNotEquals(menu.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(4, TwitterApp.timeline.size());
	}

	/** Plays VK's part: sends the sign-in page's WebView to the redirect address. */
	private static Dialog vkRedirect(Activity screen, String fragment) {
		screen.findViewById(R.id.vkButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// WebViewDialog makes the WebView its content view, so it is the content frame's first
		// child.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Api.getUrl(), shadowOf(web).getLastLoadedUrl());
		// Calling onPageStarted directly plays VK's redirect, and WebViewDialog reads access_token
		// from the fragment.
		shadowOf(web).getWebViewClient().onPageStarted(web, Api.REDIRECT_URL + fragment, null);
		return dialog;
	}

	@Test
	public void vkPostsTheMessageOnceSignedInAndCloses() throws InterruptedException {
		Api.wall.clear();
		Menu menu = startMenu();
		GetScore screen = ScoresTest.scoreScreen(25, 3);
		for (Activity sharer : new Activity[] {menu, screen}) {
			int toasts = ShadowToast.shownToastCount();
			Dialog dialog = vkRedirect(sharer, "#access_token=533bacf01e1&expires_in=86400&user_id=8492");
			// On success, the dialog closes only after the wall-post thread has finished and the
			// handler has shown the toast, so the test waits for the dialog to close.
			settle(() -> !dialog.isShowing());
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(menu.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		}
		// The menu posts sharing_title3, and the score screen posts its message with 25.
		assertEquals(Arrays.asList(menu.getString(R.string.sharing_title3), scoreMessage(screen, 25)), Api.wall);

		Dialog refused = vkRedirect(menu, "#error=access_denied");
		// Without access_token the dialog is dismissed at once on the main thread, so no wait is
		// needed and nothing is posted.
		assertEquals(false, refused.isShowing());
		assertEquals(2, Api.wall.size());
	}
}
