/*
 * Shows the single best stored score for one game mode and lets the user switch modes on the same
 * screen. onCreate reads the starting mode from the "type" extra, highlights that mode's button
 * and label, then queries the database that Menu opened and keeps in its static field, so Menu
 * must have run first. Each click on a mode button clears the old highlight, updates the shared
 * mode field and queries again.
 */
package renlaren;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalroro.renlaren.R;

public class HighScores extends Activity implements View.OnClickListener {
	/**
	 * Taken from Menu.database; this class neither opens nor closes it.
	 */
	private SQLiteDatabase db;
	public static final String LOGTAG = "myLogs";
	private static final String TABLE_NAME = "highscores";
	private static final String HIGH_SCORE = "scores";
	private static final String HIGH_NAME = "name";
	private static final String HIGH_TYPE = "type";
	/**
	 * Matches the table's type column. The buttons map unevenly: mode1 gives 2, mode2 gives 1 and
	 * mode3 gives 3.
	 */
	private int mode = 1;
	
	ImageButton but1, but2, but3;
	TextView score, modeText;
	LinearLayout content;
	Button back;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.highscores);
		
		back = (Button) findViewById(R.id.back);
		content = (LinearLayout) findViewById(R.id.content);
		score = (TextView) findViewById(R.id.score);
		modeText = (TextView) findViewById(R.id.modeText);
		
		but1 = (ImageButton) findViewById(R.id.mode1);
		but2 = (ImageButton) findViewById(R.id.mode2);
		but3 = (ImageButton) findViewById(R.id.mode3);
		
		Intent intent = getIntent();
		// Menu stores its mode as an int extra, so get(...).toString() and parseInt turn it back
		// into an int; the intent must carry a "type" extra.
		mode = Integer.parseInt(intent.getExtras().get("type").toString());
		setMode(mode);
		
		switch (mode)
		{
			case 1:
				but2.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.playTime));
				break;
			case 2:
				but1.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.playTime3));
				break;
			case 3:
				but3.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.play3));
				break;
		}
		
		db = Menu.database;
		getHighScores();
		
		but1.setOnClickListener(this);
		but2.setOnClickListener(this);
		but3.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	
	private void getHighScores() {
		
		
		// Sorting by score descending with a limit of "1" reads at most the top score for the
		// current mode. Column index 1 is the score, because the projection lists name first. With
		// no row for the mode, the label shows "0".
		Cursor friendCursor = db.query(false, TABLE_NAME, new String[]{HIGH_NAME, HIGH_SCORE}, HIGH_TYPE + "=" + String.valueOf(mode), null, null, null, HIGH_SCORE + " DESC", "1");
		
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				score.setText(friendCursor.getString(1) + "");
			} while (friendCursor.moveToNext());
		}
		else {
			score.setText("0");
		}
	
		friendCursor.close();
	}
	
	public void FinishHim()
	{
		super.finish();
	}
	
	/**
	 * Puts the plain background back on the button tied to the given mode, so the old selection is
	 * cleared before a new one is highlighted. Values other than 1 to 3 change nothing.
	 */
	private void setMode(int mode)
	{
		if (mode == 1)
		{
			but2.setBackgroundResource(R.drawable.modes_under);
		}
		else if (mode == 2)
		{
			but1.setBackgroundResource(R.drawable.modes_under);
		}
		else if (mode == 3)
		{
			but3.setBackgroundResource(R.drawable.modes_under);
		}
	}
	
	public void onClick(View v) {
		
		if (v.getId() == (R.id.mode1)
				|| v.getId() == (R.id.mode2)
				|| v.getId() == (R.id.mode3))
		{
			// This must run before the switch below changes mode, because it uses the old value to
			// find the button to reset. Example: mode is 1 and the user taps mode3, so but2 is
			// reset, but3 is highlighted and mode becomes 3.
			setMode(mode);
		}
		
		switch (v.getId()) {
			case R.id.mode1:
				v.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.playTime3));
				mode = 2;
				break;
			case R.id.mode2:
				v.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.playTime));
				mode = 1;
				break;
			case R.id.mode3:
				v.setBackgroundResource(R.drawable.modes_under_switched);
				modeText.setText(getResources().getString(R.string.play3));
				mode = 3;
				break;
			case R.id.back:
				FinishHim();
				break;
			default:
				break;
		}
		// Runs after every click, so the score shown always matches the mode just chosen.
		getHighScores();
	}
}
