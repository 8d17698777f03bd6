/*
 * Plays each game mode from a fresh menu and checks scoring, endings, hints, picture filtering and
 * the time format. Right or wrong answers are found by looking up the shown picture's footballer
 * in the database. A game ends by asking for GetScore with its mode number in "type" and the final
 * score in "scores".
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static renlaren.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalroro.renlaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	/**
	 * Pairs each menu mode button with the game it starts, so the loops below run every check in
	 * all three modes.
	 */
	private static final Object[][] GAMES = {{R.id.mode2, GameTime.class}, {R.id.mode1, GameTime3.class}, {R.id.mode3, GameError.class}};

	private static void assertScoreScreen(Activity game, int type, int scores) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each start is seen
		// once.
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(GetScore.class.getName(), next.getComponent().getClassName());
		assertEquals(type, next.getIntExtra("type", 0));
		// The default of -1 keeps a missing extra from passing as a score of 0.
		assertEquals(scores, next.getIntExtra("scores", -1));
	}

	@Test
	public void timeModeAddsAndTakesTwentyFiveUntilThreeMinutesEnd() {
		GameTime game = startGame(R.id.mode2, GameTime.class);
		answer(game, true).performClick();
		// The 200 ms idle lets the game's main-thread work after the click run before the score is
		// read.
		idle(200);
		assertEquals(game.getString(R.string.scores) + ": 25", text(game, R.id.scoreS));
		answer(game, false).performClick();
		idle(200);
		// A right answer adds 25 and a wrong one takes 25 away, so 25 - 25 leaves 0.
		assertEquals(game.getString(R.string.scores) + ": 0", text(game, R.id.scoreS));
		// After 200 + 200 + 179000 = 179.4 s nothing has started. Two more seconds pass the 180 s
		// mark, and the game ends with type 1 and 0 points.
		idle(179_000);
		assertEquals(null, shadowOf(game).getNextStartedActivity());
		idle(2_000);
		assertScoreScreen(game, 1, 0);
	}

	@Test
	public void suddenDeathModeEndsAtTheFirstWrongAnswer() {
		GameTime3 game = startGame(R.id.mode1, GameTime3.class);
		answer(game, true).performClick();
		idle(200);
		answer(game, false).performClick();
		idle(200);
		// The right answer gave 25, and the first wrong answer ended the game with type 2.
		assertScoreScreen(game, 2, 25);
	}

	@Test
	public void threeMissesModeCountsWrongAnswersAndTimeouts() {
		GameError game = startGame(R.id.mode3, GameError.class);
		answer(game, false).performClick();
		idle(200);
		answer(game, false).performClick();
		idle(200);
		assertEquals(game.getString(R.string.errors) + ": 2", text(game, R.id.errorDisplay));
		answer(game, true).performClick();
		idle(200);
		assertEquals(null, shadowOf(game).getNextStartedActivity());
		// After two wrong answers and one right one, 15 s without a click count as the third miss.
		// The game ends with type 3 and the 25 points from the right answer.
		idle(15_000);
		assertScoreScreen(game, 3, 25);
	}

	@Test
	public void hintsWorkOnceAGameInEveryMode() {
		for (Object[] mode : GAMES) {
			// Each mode starts ten times, so the hint checks meet several shown footballers.
			for (int round = 0; round < 10; round++) {
				@SuppressWarnings("unchecked")
				Activity game = startGame((Integer) mode[0], (Class<Activity>) mode[1]);
				View right = answer(game, true);
				game.findViewById(R.id.fiftyfifty).performClick();
				// Fifty-fifty hides two of the four answers and never the right one; a second
				// press changes nothing.
				assertEquals(2, hidden(game));
				assertEquals(View.VISIBLE, right.getVisibility());
				game.findViewById(R.id.fiftyfifty).performClick();
				assertEquals(2, hidden(game));

				String before = shownName(game);
				game.findViewById(R.id.skip).performClick();
				String skipped = shownName(game);
				// Skip moves to another footballer and shows all four answers again; a second skip
				// leaves the picture as it is.
				assertNotEquals(before, skipped);
				assertEquals(0, hidden(game));
				game.findViewById(R.id.skip).performClick();
				assertEquals(skipped, shownName(game));
				game.finish();
			}
		}
	}

	@Test
	public void footballersWithoutAPictureAreLeftOutInEveryMode() {
		for (Object[] mode : GAMES) {
			// The rows stay in the app's copy of the database, which the game's menu opens again.
			startMenu();
			// Thirty rows make it unlikely that a game which did pick them would show none of them
			// among four answers.
			for (int i = 0; i < 30; i++)
				Menu.database.execSQL("INSERT INTO renlaren (name, image) VALUES (?, ?)", new Object[] {"Nobody " + i, "nobody" + i});
			@SuppressWarnings("unchecked")
			Activity game = startGame((Integer) mode[0], (Class<Activity>) mode[1]);
			for (int id : ANSWERS) assertFalse(text(game, id).startsWith("Nobody"));
			game.finish();
		}
	}

	/**
	 * Counts the answer buttons set to GONE, which is how fifty-fifty hides them.
	 */
	private static int hidden(Activity game) {
		int hidden = 0;
		for (int id : ANSWERS) if (game.findViewById(id).getVisibility() == View.GONE) hidden++;
		return hidden;
	}

	@Test
	public void formatToTimePadsSecondsAndMillis() {
		// 125042 ms is 2 min, 5 s and 42 ms: seconds pad to two digits and milliseconds to three.
		// Minutes are not padded and may pass 9, as 630500 shows.
		assertEquals("2:05.042", GameTime.formatToTime(125042));
		assertEquals("0:00.007", GameTime.formatToTime(7));
		assertEquals("10:30.500", GameTime.formatToTime(630500));
	}
}
