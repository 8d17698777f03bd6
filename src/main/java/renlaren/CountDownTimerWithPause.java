package renlaren;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. onTick and onFinish come on the main thread through
 * a Handler, so they may touch views. Once cancelled or finished, it does not start again.
 */
public abstract class CountDownTimerWithPause {
	private static final int MSG = 1;
	private final long mCountdownInterval;
	private final boolean mRunAtStart;
	/**
	 * Time left while paused; while running, mStopTimeInFuture says when it ends.
	 */
	private long mPauseTimeRemaining;
	private long mStopTimeInFuture;
	private boolean mRunning = false, mCancelled = false;

	public CountDownTimerWithPause(long millisOnTimer, long countDownInterval, boolean runAtStart) {
		mPauseTimeRemaining = millisOnTimer;
		mCountdownInterval = countDownInterval;
		mRunAtStart = runAtStart;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	/**
	 * Starts the countdown when runAtStart was given, and returns this timer.
	 */
	public final CountDownTimerWithPause create() {
		if (mRunAtStart) resume();
		return this;
	}

	public final void cancel() {
		mCancelled = true;
		mRunning = false;
		mHandler.removeMessages(MSG);
	}

	public void pause() {
		if (!mRunning) return;
		mPauseTimeRemaining = mStopTimeInFuture - SystemClock.uptimeMillis();
		mRunning = false;
		mHandler.removeMessages(MSG);
	}

	public void resume() {
		if (mRunning || mCancelled) return;
		mStopTimeInFuture = SystemClock.uptimeMillis() + mPauseTimeRemaining;
		mRunning = true;
		mHandler.sendEmptyMessage(MSG);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!mRunning) return;
			long millisLeft = mStopTimeInFuture - SystemClock.uptimeMillis();
			if (millisLeft <= 0) {
				cancel();
				onFinish();
			} else if (millisLeft < mCountdownInterval) {
				sendEmptyMessageDelayed(MSG, millisLeft);
			} else {
				long tickStart = SystemClock.uptimeMillis();
				onTick(millisLeft);
				// onTick may have paused or cancelled the timer.
				if (!mRunning) return;
				// The time onTick took comes off the wait for the next tick.
				long delay = tickStart + mCountdownInterval - SystemClock.uptimeMillis();
				while (delay < 0) delay += mCountdownInterval;
				sendEmptyMessageDelayed(MSG, delay);
			}
		}
	};
}
