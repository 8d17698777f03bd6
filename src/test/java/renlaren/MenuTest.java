/*
 * Checks the menu's first state and how its mode, start and high-scores buttons react. Backgrounds
 * are compared through Robolectric's record of the resource each drawable came from.
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static renlaren.Screens.*;

import android.content.Intent;

import com.dalroro.renlaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void startOpensModeTwoWithTheShippedFootballers() {
		Menu menu = startMenu();
		// A fresh menu has mode1 selected, with the playTime3 text.
		assertEquals(menu.getString(R.string.playTime3), text(menu, R.id.modeText));
		assertEquals(R.drawable.modes_under_switched, background(menu, R.id.mode1));
		assertEquals(R.drawable.modes_under, background(menu, R.id.mode2));
		// The shipped database holds 6 footballers before any sync.
		assertEquals(6, count("SELECT COUNT(*) FROM renlaren"));
	}

	@Test
	public void modeButtonsPickTheirGameAndHighScoresFollows() {
		Menu menu = startMenu();
		Object[][] picks = {{R.id.mode2, GameTime.class, R.string.playTime}, {R.id.mode1, GameTime3.class, R.string.playTime3},
				{R.id.mode3, GameError.class, R.string.play3}};
		// previous holds the button that was selected before each click. The old button is only
		// checked when a different button was clicked.
		int previous = R.id.mode1;
		for (Object[] pick : picks) {
			menu.findViewById((Integer) pick[0]).performClick();
			assertEquals(menu.getString((Integer) pick[2]), text(menu, R.id.modeText));
			assertEquals(R.drawable.modes_under_switched, background(menu, (Integer) pick[0]));
			// Selecting one mode switches the previous mode's background back to modes_under.
			if (previous != (Integer) pick[0]) assertEquals(R.drawable.modes_under, background(menu, previous));
			previous = (Integer) pick[0];
			menu.findViewById(R.id.startGame).performClick();
			assertEquals(((Class<?>) pick[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		menu.findViewById(R.id.highScores).performClick();
		Intent highScores = shadowOf(menu).getNextStartedActivity();
		assertEquals(HighScores.class.getName(), highScores.getComponent().getClassName());
		// The last pick was mode3, so high scores opens with type 3.
		assertEquals(3, highScores.getIntExtra("type", 0));
	}

	/**
	 * Returns the resource id that the view's background drawable was loaded from; ScoresTest uses
	 * it too.
	 */
	static int background(android.app.Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
