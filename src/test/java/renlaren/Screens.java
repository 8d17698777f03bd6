/*
 * Helpers for the Robolectric tests. They start activities from the intents that were really sent,
 * move the main looper's clock, wait on work from other threads, and read views and Menu.database.
 * shownName and answer look up the footballer's picture in the database, so a menu must have been
 * started first.
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dalroro.renlaren.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts screens as Android would, and reads what they show. */
final class Screens {
	static final int[] ANSWERS = {R.id.first, R.id.second, R.id.third, R.id.fourth};

	static Menu startMenu() {
		return Robolectric.buildActivity(Menu.class).setup().get();
	}

	/** Starts the screen that from asked for last, after checking that it is the expected one. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// Building from the recorded intent passes its extras to the new screen.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static <T extends Activity> T startGame(int modeButton, Class<T> game) {
		// A fresh menu is started so the mode click selects the mode before start is pressed.
		Menu menu = startMenu();
		menu.findViewById(modeButton).performClick();
		menu.findViewById(R.id.startGame).performClick();
		return follow(menu, game);
	}

	static void idle(long millis) {
		// idleFor moves the paused looper's clock ahead and runs every message due by then, so
		// timers fire as the time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until done holds, while background threads and tasks finish. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// The deadline uses wall time, because the looper clock only moves on idle; 20 s bounds
		// the wait.
		long deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			// idle runs what is due now without moving the clock, so posts from other threads get
			// handled. The 20 ms sleep gives those threads time to go on.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The name of the footballer whose picture the game shows, from the database. */
	static String shownName(Activity game) {
		// The resource entry name of the footballer view's background is the value kept in the
		// image column.
		int picture = shadowOf(game.findViewById(R.id.footballer).getBackground()).getCreatedFromResId();
		Cursor cursor = Menu.database.rawQuery("SELECT name FROM renlaren WHERE image=?",
				new String[] {game.getResources().getResourceEntryName(picture)});
		cursor.moveToFirst();
		String name = cursor.getString(0);
		cursor.close();
		return name;
	}

	static Button answer(Activity game, boolean right) {
		String name = shownName(game);
		for (int id : ANSWERS) {
			Button button = game.findViewById(id);
			// Comparing equals(name) with right picks the matching button for a right answer and
			// any other button for a wrong one.
			if (button.getText().toString().equals(name) == right) return button;
		}
		throw new AssertionError("no " + (right ? "right" : "wrong") + " answer shown");
	}

	static int count(String sql, String... args) {
		Cursor cursor = Menu.database.rawQuery(sql, args);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
