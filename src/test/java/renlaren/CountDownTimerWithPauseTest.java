/*
 * Drives CountDownTimerWithPause on Robolectric's paused main looper, where SystemClock only moves
 * when idle advances it. Tick and finish times can therefore be checked to the millisecond.
 */
package renlaren;

import static org.junit.Assert.assertEquals;
import static renlaren.Screens.idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerWithPauseTest {
	/**
	 * JUnit makes a new test object for each test, so these start at zero every time.
	 */
	private long lastTick;
	private int finishes;

	private CountDownTimerWithPause timer(boolean runAtStart) {
		return new CountDownTimerWithPause(1000, 100, runAtStart) {
			public void onTick(long millisUntilFinished) {
				lastTick = millisUntilFinished;
			}

			public void onFinish() {
				finishes++;
			}
		}.create();
	}

	@Test
	public void pauseKeepsTheTimeLeftAndResumeGoesOnFromThere() {
		CountDownTimerWithPause timer = timer(true);
		idle(400);
		// Ticks come at 0, 100, …, 400 ms, so the last one reports 1000 - 400 = 600.
		assertEquals(600, lastTick);
		timer.pause();
		idle(5000);
		assertEquals(0, finishes);
		timer.resume();
		// Resume puts the end 600 ms ahead, so at 599 ms the timer has not finished and the next
		// millisecond brings onFinish.
		idle(599);
		assertEquals(0, finishes);
		idle(1);
		assertEquals(1, finishes);
	}

	@Test
	public void cancelStopsForGoodAndOnlyRunAtStartStartsAtCreate() {
		CountDownTimerWithPause idleTimer = timer(false);
		// With runAtStart false, create does not start the timer.
		idle(2000);
		assertEquals(0, finishes);
		idleTimer.resume();
		idle(400);
		idleTimer.cancel();
		idleTimer.resume();
		idle(2000);
		// The tick at 400 ms reported 600. Cancel removed every later message, and a resume after
		// cancel does nothing.
		assertEquals(600, lastTick);
		assertEquals(0, finishes);
	}
}
