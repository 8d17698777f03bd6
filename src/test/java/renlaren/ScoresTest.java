/*
 * Opens GetScore directly with the extras a finished game sends. Checks which scores become
 * records, where the screen's buttons lead, and what HighScores shows for each mode. Each test
 * starts the menu first, and count then reads Menu.database.
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renlaren.Screens.*;

import android.content.Intent;
import android.view.View;

import com.dalroro.renlaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	/** The score screen as a game opens it. */
	static GetScore scoreScreen(int scores, int type) {
		Intent intent = new Intent().putExtra("scores", scores).putExtra("type", type)
				.putExtra("imgname", "").putExtra("imageResource", R.raw.pele);
		// setup runs create, start and resume, so the record check has already happened when this
		// returns.
		return Robolectric.buildActivity(GetScore.class, intent).setup().get();
	}

	private static boolean newRecord(GetScore screen) {
		return screen.findViewById(R.id.newRecord).getVisibility() == View.VISIBLE;
	}

	@Test
	public void onlyAScoreAboveTheModesRecordIsStored() {
		startMenu();
		// In mode 1, 100 is a record. A second 100 is not, because a record must be strictly
		// higher, and 75 is lower. Mode 2 keeps its own record, so 75 counts there, and 125 beats
		// 100 in mode 1.
		assertTrue(newRecord(scoreScreen(100, 1)));
		assertEquals(false, newRecord(scoreScreen(100, 1)));
		assertEquals(false, newRecord(scoreScreen(75, 1)));
		assertTrue(newRecord(scoreScreen(75, 2)));
		assertTrue(newRecord(scoreScreen(125, 1)));
		// Mode 3 has no record yet, but neither 0 nor -25 is stored.
		assertEquals(false, newRecord(scoreScreen(0, 3)));
		assertEquals(false, newRecord(scoreScreen(-25, 3)));
		// Three rows are stored: 100 and 125 in mode 1, and 75 in mode 2. The older 100 stays
		// beside 125.
		assertEquals(3, count("SELECT COUNT(*) FROM highscores"));
		assertEquals(1, count("SELECT COUNT(*) FROM highscores WHERE type=1 AND scores=125"));
	}

	@Test
	public void playAgainOpensTheSameModeAndToMenuCloses() {
		startMenu();
		Class<?>[] games = {GameTime.class, GameTime3.class, GameError.class};
		// Type 1 to 3 maps to games[type - 1]. Play again starts that game and closes the score
		// screen.
		for (int type = 1; type <= 3; type++) {
			GetScore screen = scoreScreen(0, type);
			screen.findViewById(R.id.playagain).performClick();
			assertEquals(games[type - 1].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
		GetScore screen = scoreScreen(0, 1);
		screen.findViewById(R.id.tomenu).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void highScoresShowsTheBestOfTheChosenMode() {
		startMenu();
		// Mode 2 stores 50 and then 150, and mode 1 stores 100.
		scoreScreen(50, 2);
		scoreScreen(150, 2);
		scoreScreen(100, 1);
		Menu menu = startMenu();
		menu.findViewById(R.id.highScores).performClick();
		HighScores highScores = follow(menu, HighScores.class);
		// HighScores opens on the menu's selected mode1, which is type 2, so it shows that mode's
		// best, 150.
		assertEquals("150", text(highScores, R.id.score));
		assertEquals(highScores.getString(R.string.playTime3), text(highScores, R.id.modeText));
		highScores.findViewById(R.id.mode2).performClick();
		assertEquals("100", text(highScores, R.id.score));
		assertEquals(R.drawable.modes_under, MenuTest.background(highScores, R.id.mode1));
		assertEquals(R.drawable.modes_under_switched, MenuTest.background(highScores, R.id.mode2));
		highScores.findViewById(R.id.mode3).performClick();
		// Mode 3 has no stored score and shows 0.
		assertEquals("0", text(highScores, R.id.score));
		highScores.findViewById(R.id.back).performClick();
		assertTrue(highScores.isFinishing());
	}
}
