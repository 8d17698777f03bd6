/*
 * Runs a timed quiz screen where each round shows one person's picture from the renlaren table and
 * four name buttons, one of them right. setRandomFootballer builds every round from three parallel
 * arrays (id, names, images) filled by getRenlarenFromDb, restarts a 15-second countdown and gives
 * each button a SelectAnswer listener. A picked answer, the skip hint and the countdown running
 * out all lead back to setRandomFootballer. Score and error count are fields shared by these
 * paths, and the third error sends the score to GetScore and finishes the activity. Each of the
 * two hints in the sliding drawer works once per game.
 */
package renlaren;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import com.dalroro.renlaren.R;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

public class GameError extends Activity {
	private SQLiteDatabase db;
	private static final String TABLE_NAME = "renlaren";
	private static final String FOOT_ID = "_id";
	private static final String FOOT_NAME = "name";
	private static final String FOOT_IMAGE = "image";
	private TextView scoreView, errorDisplay;
	/**
	 * Counts rounds drawn since the arrays were last loaded; it is static, so onCreate resets it
	 * for each new game.
	 */
	private static int CountToRefresh;
	private Button first, second, third, fourth, fiftyfifty, skip, slideButton;
	private Drawable bgBut, bgBut2, bgBut3, bgBut4;
	private SlidingDrawer sliding;

	/**
	 * askedIds holds ids already shown this game so they are not repeated; questionIds holds the
	 * ids used among the current round's four choices.
	 */
	private String[] images, askedIds, id, questionIds, names;
	private ImageView globImage;
	public static final String LOGTAG = "myLogs";
	private int errors;
	private int scores;
	private ProgressBar Bar;
	/**
	 * onTick is requested every millisecond, so the progress bar is updated very often.
	 */
	private final int TICK_MILLIS = 1;
	private final int COUNTDOWN_MILLIS = 15 * 1000;
	private CountDownTimerWithPause timer;
	/**
	 * trueInt is the array index of the right name; trueBut is the position, 0 to 3, of the button
	 * showing it.
	 */
	private int trueInt, trueBut;
	/**
	 * Each flag stays true until its hint has been used once.
	 */
	private boolean hintF = true, hintS = true;
	private int imageResource = 0;
	private String imgname = "";
	private LinearLayout slideContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game);

		askedIds = new String[0];
		scores = 0;
		errors = 0;
		CountToRefresh = 0;
		sliding = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		slideButton = (Button) findViewById(R.id.handle);
		errorDisplay = (TextView) findViewById(R.id.errorDisplay);
		globImage = (ImageView) findViewById(R.id.footballer);
		first = (Button) findViewById(R.id.first);
		second = (Button) findViewById(R.id.second);
		third = (Button) findViewById(R.id.third);
		fourth = (Button) findViewById(R.id.fourth);
		Bar = (ProgressBar) findViewById(R.id.progressBar1);

		slideContent = (LinearLayout) findViewById(R.id.content);
		// Makes the drawer content fully opaque.
		slideContent.getBackground().setAlpha(255);
		scoreView = (TextView) findViewById(R.id.scoreS);
		skip = (Button) findViewById(R.id.skip);
		fiftyfifty = (Button) findViewById(R.id.fiftyfifty);

		errorDisplay.setText(getResources().getString(R.string.errors) + ": "
				+ 0);

		// Keeps the original button backgrounds so each new round can undo the green and red marks
		// of the last answer.
		bgBut = first.getBackground();
		bgBut2 = second.getBackground();
		bgBut3 = third.getBackground();
		bgBut4 = fourth.getBackground();

		// The shared database must already be open, because the query runs a few lines below.
		db = Menu.database;
		// Must run before setRandomFootballer, which reads id, names and images.
		getRenlarenFromDb(); // получление массива renlaren из базы данных
		setRandomFootballer();

		// The drawer handle swaps its image to match the open or closed state.
		sliding.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				slideButton.setBackgroundResource(R.drawable.bottom_switcher);
			}
		});
		sliding.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				slideButton.setBackgroundResource(R.drawable.top_switcher);
			}
		});

		View.OnClickListener hints = new View.OnClickListener() {
			public void onClick(View v) {
				// The pressed hint button is disabled at once, so it cannot be used a second time.
				v.setEnabled(false);
				switch (v.getId()) {
				case R.id.fiftyfifty:
					if (hintF) {
						// Starts at 4, outside 0 to 3, so the first draw never clashes with it;
						// e.g. with trueBut 2, draws of 2, 0, 0, 3 hide the first and then the
						// fourth button, and the retries are undone by i--.
						int temp_rand = 4;
						// hide two distinct wrong answers
						for (int i = 0; i < 2; i++) {
							int rand = new Random().nextInt(4);
							if ((rand != trueBut) && (rand != temp_rand)) {
								temp_rand = rand;
								if (rand == 0) {
									first.setVisibility(View.GONE);
								} else if (rand == 1) {
									second.setVisibility(View.GONE);
								} else if (rand == 2) {
									third.setVisibility(View.GONE);
								} else if (rand == 3) {
									fourth.setVisibility(View.GONE);
								}
							} else {
								i--;
							}
						}
						sliding.close();
						hintF = false;
					}
					break;
				case R.id.skip:
					if (hintS) {
						// Draws a new round without adding an error, and that round restarts the
						// timer.
						setRandomFootballer();
						hintS = false;
						sliding.close();
					}
					break;
				}
			}
		};
		fiftyfifty.setOnClickListener(hints);
		skip.setOnClickListener(hints);
	}

	private void showTimer(int countdownMillis) {
		// Cancels the old countdown so only one timer updates the bar and fires onFinish.
		if (timer != null) {
			timer.cancel();
		}
		timer = new CountDownTimerWithPause(countdownMillis,
				TICK_MILLIS, true) {
			public void onTick(long millisUntilFinished) {
				// Converts the remaining time to a percentage of the full 15 s; e.g. 7500 ms left
				// gives 100 * 7500 / 15000 = 50.
				int progress = Math.round(100l * millisUntilFinished
						/ COUNTDOWN_MILLIS);
				Bar.setProgress(progress);
			}

			public void onFinish() {
				// Running out of time counts as an error; the next round may then end the game.
				errors += 1;
				setRandomFootballer();
			}
		}.create();
	}

	private void setRandomFootballer() {

		// Reloads the lists once more than five renlaren have been picked since the last load.
		if (CountToRefresh > 5) {
			CountToRefresh = 0;
			getRenlarenFromDb(); // получление массива renlaren из базы
									// данных
		}

		errorDisplay.setText(getResources().getString(R.string.errors) + ": "
				+ String.valueOf(errors));
		scoreView.setText(getResources().getString(R.string.scores) + ": "
				+ String.valueOf(scores));
		// The third error ends the game instead of drawing a new round.
		if (errors >= 3) {
			timer.cancel();

			Intent newActivity = new Intent(this, GetScore.class);
			newActivity.putExtra("scores", scores);
			newActivity.putExtra("type", 3);
			newActivity.putExtra("imgname", imgname);
			newActivity.putExtra("imageResource", imageResource);
			startActivity(newActivity);
			FinishHim();
		} else {

			// The countdown restarts even if this draw is later redone because its picture is
			// missing.
			showTimer(COUNTDOWN_MILLIS);
			questionIds = new String[0];
			int rand;
			int draws = 0;
			final Random gen = new Random();
			// Draws a random index until its id has not been asked; on the 20th draw askedIds is
			// cleared and that draw is kept, so ids repeat once few are left. nextInt throws if no
			// row had a picture.
			do {
				rand = gen.nextInt(id.length);
				draws++;
				if (draws >= 20) {
					askedIds = new String[0];
					break;
				}
			} while (Arrays.asList(askedIds).contains(id[rand]));

			CountToRefresh++;
			// Looks up a raw resource named after the image; 0 means there is none.
			imageResource = getResources().getIdentifier("@raw/" + images[rand],
					null, getPackageName());

			if (imageResource == 0) {
				// Falls back to a file of the same name under /sdcard/.renlaren/images.
				imgname = "/sdcard/.renlaren/images/" + images[rand];
				File imgFile = new File(imgname);
				if (imgFile.exists()) {
					Drawable drawable = Drawable.createFromPath(imgname);
					globImage.setBackgroundDrawable(drawable);
				} else {
					questionIds = GameTime.addElement(questionIds, id[rand]);
					// With no picture anywhere, the round is drawn again and this index is
					// skipped.
					setRandomFootballer();
					return;
				}
			} else {
				globImage.setBackgroundResource(imageResource);
			}

			// Adds the right id so getRand cannot offer it again as a wrong answer.
			questionIds = GameTime.addElement(questionIds, id[rand]);

			trueInt = rand;

			int two = getRand();
			int three = getRand();
			int four = getRand();

			// e.g. right index 5 with wrong ones 2, 9, 0 may shuffle to {9, 5, 0, 2}, which makes
			// trueBut 1.
			int[] temp_array = { rand, two, three, four };
			GameTime.shuffleArray(temp_array);

			first.setText(names[temp_array[0]]);
			second.setText(names[temp_array[1]]);
			third.setText(names[temp_array[2]]);
			fourth.setText(names[temp_array[3]]);

			first.setVisibility(View.VISIBLE);
			second.setVisibility(View.VISIBLE);
			third.setVisibility(View.VISIBLE);
			fourth.setVisibility(View.VISIBLE);

			first.setTextColor(getBaseContext().getResources().getColor(
					R.color.white));
			second.setTextColor(getBaseContext().getResources().getColor(
					R.color.white));
			third.setTextColor(getBaseContext().getResources().getColor(
					R.color.white));
			fourth.setTextColor(getBaseContext().getResources().getColor(
					R.color.white));

			first.setBackgroundDrawable(bgBut);
			second.setBackgroundDrawable(bgBut2);
			third.setBackgroundDrawable(bgBut3);
			fourth.setBackgroundDrawable(bgBut4);

			if (trueInt == temp_array[0]) {
				trueBut = 0;
			} else if (trueInt == temp_array[1]) {
				trueBut = 1;
			} else if (trueInt == temp_array[2]) {
				trueBut = 2;
			} else if (trueInt == temp_array[3]) {
				trueBut = 3;
			}

			// Each listener holds the array index of the name on its button, which is compared
			// with trueInt.
			first.setOnClickListener(new SelectAnswer(temp_array[0]));
			second.setOnClickListener(new SelectAnswer(temp_array[1]));
			third.setOnClickListener(new SelectAnswer(temp_array[2]));
			fourth.setOnClickListener(new SelectAnswer(temp_array[3]));

			first.setEnabled(true);
			second.setEnabled(true);
			third.setEnabled(true);
			fourth.setEnabled(true);

			// Records the id only after the round is fully set up.
			askedIds = GameTime.addElement(askedIds, id[rand]);
		}
	}

	/**
	 * Needs at least four renlaren, otherwise this loop never finds a free id.
	 */
	private int getRand() {
		int rand;
		do {
			final Random gen = new Random();
			rand = gen.nextInt(id.length);
		} while (Arrays.asList(questionIds).contains(id[rand]));

		// Marks the chosen id so the later getRand calls of this round pick different names.
		questionIds = GameTime.addElement(questionIds, id[rand]);
		return rand;
	}

	/**
	 * Handles one answer: it marks the choice, updates score or errors, then starts the next
	 * round.
	 */
	public class SelectAnswer implements View.OnClickListener {
		int selectedInt;

		public SelectAnswer(int selectedInt) {
			this.selectedInt = selectedInt;
		}

		public void onClick(View v) {
			// Stops the countdown so onFinish cannot add a second error for this round.
			timer.cancel();
			// All four buttons stay disabled during the delay, so a second answer cannot be
			// counted.
			first.setEnabled(false);
			second.setEnabled(false);
			third.setEnabled(false);
			fourth.setEnabled(false);

			if (selectedInt == trueInt) {
				v.setBackgroundResource(R.color.green);
				v.getBackground().setAlpha(80);
				((Button) v).setTextColor(getBaseContext().getResources()
						.getColor(R.color.green));
				// A right answer is worth 25 points.
				scores += 25;
			} else {
				((Button) v).setTextColor(getBaseContext().getResources()
						.getColor(R.color.red));
				v.setBackgroundResource(R.color.red);
				v.getBackground().setAlpha(80);
				// On a wrong answer, the button holding the right name is also marked green.
				Button tempBut = null;
				if (trueBut == 0) {
					tempBut = first;
				} else if (trueBut == 1) {
					tempBut = second;
				} else if (trueBut == 2) {
					tempBut = third;
				} else if (trueBut == 3) {
					tempBut = fourth;
				}
				tempBut.setBackgroundResource(R.color.green);
				tempBut.getBackground().setAlpha(80);
				tempBut.setTextColor(getBaseContext().getResources().getColor(
						R.color.green));
				errors += 1;
			}
			
			// Leaves the colors visible for 200 ms before the next round.
			handler.postDelayed(new Runnable() {
				public void run() {
					setRandomFootballer();
				}
			}, 200);
		}

	}

	/**
	 * FinishHim clears this handler's pending rounds.
	 */
	private Handler handler = new Handler();

	/**
	 * Fills three parallel arrays, one entry per row that has a picture, sorted by name; an empty
	 * table leaves all three empty.
	 */
	private void getRenlarenFromDb() {
		names = new String[0];
		id = new String[0];
		images = new String[0];

		// Reads every row, ordered by name.
		Cursor friendCursor = db.query(TABLE_NAME, new String[] { FOOT_ID,
				FOOT_NAME, FOOT_IMAGE }, null, null, null, null, FOOT_NAME);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				// A row without a picture can't be asked.
				if (!GameTime.hasPicture(this, friendCursor.getString(2))) {
					// Inside a do-while, continue jumps to the moveToNext condition, so the cursor
					// still moves on.
					continue;
				}
				id = GameTime.addElement(id, friendCursor.getString(0));
				names = GameTime.addElement(names,
						friendCursor.getString(1));
				images = GameTime.addElement(images, friendCursor.getString(2));

			} while (friendCursor.moveToNext());
		}
		friendCursor.close();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts, not key repeats, and back or menu ends the game.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
				&& event.getRepeatCount() == 0) {
			FinishHim();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends the game; it cannot be resumed.
		FinishHim();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void FinishHim() {
		// Stops the countdown and drops any delayed round, so no new question is drawn after the
		// activity finishes.
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
		super.finish();
	}

}
