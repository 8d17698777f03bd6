package renlaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renlaren.Screens.*;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import quiz_server.QuizServer;

/** Menu against the quiz server's stand-in, reached through a proxy setting on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final File SERVED = new File("stubs/quiz_server/www");
	private static final File IMAGES = new File("/sdcard/.renlaren/images");
	/**
	 * These are the image names the served list adds; their files are deleted afterwards only if
	 * this test created them.
	 */
	private static final String[] NEW_IMAGES = {"yashin", "puskas"};
	/** What this test makes under /sdcard, removed afterwards, deepest last. */
	private final List<File> made = new ArrayList<>();
	private HttpServer server;

	@Before
	public void serve() throws IOException {
		// Walks up from IMAGES to the first folder that exists, putting each missing folder at the
		// front.
		for (File dir = IMAGES; !dir.exists(); dir = dir.getParentFile()) made.add(0, dir);
		for (String image : NEW_IMAGES) if (!new File(IMAGES, image).exists()) made.add(new File(IMAGES, image));
		IMAGES.mkdirs();
		server = QuizServer.start(0, SERVED);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is read back from the server's address.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		// Deleting from the end removes image files before their folders and inner folders before
		// outer ones, since File.delete does not remove a folder that still has content.
		for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete();
	}

	private static int downloadsDone() {
		// Counts Menu's log lines ending in "|2", which this test treats as finished downloads.
		return (int) ShadowLog.getLogsForTag(Menu.LOGTAG).stream().filter(log -> log.msg.endsWith("|2")).count();
	}

	@Test
	public void syncAddsEachNewFootballerOnceAndTakesTheShareLink() throws Exception {
		startMenu();
		// The first sync gives two such lines. After 30 s of looper time a second sync gives two
		// more, yet each footballer is stored once.
		settle(() -> downloadsDone() == 2);
		idle(30_000);
		settle(() -> downloadsDone() == 4);
		for (String image : NEW_IMAGES) {
			assertEquals(1, count("SELECT COUNT(*) FROM renlaren WHERE image=?", image));
			assertTrue(new File(IMAGES, image).isFile());
		}
		assertEquals(1, count("SELECT COUNT(*) FROM renlaren WHERE image='yashin' AND name='Lev Yashin'"));
		// Menu.googlePlayLink must match the served getShareLink.php byte for byte.
		assertEquals(new String(Files.readAllBytes(new File(SERVED, "renlaren/getShareLink.php").toPath())), Menu.googlePlayLink);
	}

	/** Waits until the tasks queued so far have run in the background and on the main thread. */
	private static void drainTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another in order. When the latch's task runs, every
		// task queued before it has done its background part, and the idle then delivers their
		// results on the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers path with body in place of the served file, and notes each request in asked. */
	private void reply(String path, String body, List<String> asked) {
		server.createContext(path, exchange -> {
			asked.add(path);
			byte[] bytes = body.getBytes();
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void aCheckAnsweredOtherwiseAsksNoList() throws Exception {
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		for (String path : new String[] {"/renlaren/check.php", "/renlaren/renlaren.php"}) reply(path, "maintenance", asked);
		startMenu();
		drainTasks();
		// Drained twice, so a request queued by a result from the first pass has also run.
		drainTasks();
		// Only check.php was asked, so the "maintenance" reply stopped the sync before the list,
		// and the table still holds its 6 rows.
		assertEquals(Collections.singletonList("/renlaren/check.php"), asked);
		assertEquals(6, count("SELECT COUNT(*) FROM renlaren"));
	}

	@Test
	public void anEntryWithoutANameOrAPhotoThatCantBeReadAddsNothingAndSyncGoesOn() throws Exception {
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		reply("/renlaren/check.php", "check", asked);
		// yashin has a bracketed name but a photo that is not an image, and puskas has no name.
		reply("/renlaren/renlaren.php", "yashin[Lev Yashin]puskas", asked);
		reply("/renlaren/photos/yashin.jpg", "not a picture", asked);
		// As on a device, data that is no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		startMenu();
		// Waits for Menu to log "1|1" before the clock is moved.
		settle(() -> ShadowLog.getLogsForTag(Menu.LOGTAG).stream().anyMatch(log -> log.msg.equals("1|1")));
		idle(30_000);
		// A second request to check.php shows that the sync ran again after the unusable entries.
		settle(() -> Collections.frequency(asked, "/renlaren/check.php") == 2);
		assertFalse(new File(IMAGES, "yashin").exists());
		// Neither entry added a row or left an image file.
		assertEquals(6, count("SELECT COUNT(*) FROM renlaren"));
	}
}
