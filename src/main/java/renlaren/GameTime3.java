/*
 * Runs a timed picture quiz in which each question shows the picture from one table row and four
 * name buttons, only one of them right. onCreate loads the rows into the parallel arrays id, names
 * and images, asks the first question with setRandomFootballer and starts a three-minute countdown
 * whose ticks fill the progress bar. A right answer adds 25 points. A wrong answer sets missed, so
 * the next setRandomFootballer call opens GetScore instead of a question, the same way the
 * countdown's end does. Each game allows one fifty-fifty and one skip from the sliding drawer.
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
import android.view.View.OnClickListener;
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

public class GameTime3 extends Activity {
	/**
	 * Tick interval in milliseconds handed to the countdown; each tick recomputes the progress
	 * bar.
	 */
	private final int TICK_MILLIS = 1;
	private final int COUNTDOWN_MILLIS = 180000; 
	private static final String TABLE_NAME = "renlaren";
	private static final String FOOT_ID = "_id";
	private static final String FOOT_NAME = "name";
	private static final String FOOT_IMAGE = "image";
	private Button first, second, third, fourth, fiftyfifty, skip;
	/**
	 * Each hint starts available and is turned off after its first use; only a new activity
	 * instance resets them.
	 */
	private boolean hintF = true, hintS = true;
	
	/**
	 * Counts questions since the rows were last loaded; it is static, so onCreate sets it back to
	 * zero for each game.
	 */
	private static int CountToRefresh;
	private boolean missed;
	private SlidingDrawer slidingDrawer;
	private Button slideButton;
	private LinearLayout slideContent;
	/**
	 * trueBut is the button (0-3) holding the right name. trueInt is the row index in
	 * id/names/images of the pictured footballer.
	 */
	private int trueBut, trueInt, scores, imageResource = 0;
	/**
	 * askedIds holds ids already asked this game. questionIds holds ids used by the current
	 * question (answer and wrong choices), so no name appears twice on the buttons.
	 */
	private String names[], id[], images[], imgname = "", askedIds[], questionIds[]; 
	private ImageView globImage;
	private TextView scoreView; 
	private Drawable bgBut, bgBut2, bgBut3, bgBut4;
	private SQLiteDatabase db;
	private	ProgressBar Bar;
	private CountDownTimerWithPause timer;
	/**
	 * Carries the delayed next-question posts from SelectAnswer; FinishHim clears it so none runs
	 * after the activity closes.
	 */
	private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.game);

    names = new String[] {};
    id = new String[] {};
    images = new String[] {};
    askedIds = new String[] {};
    scores = 0;
    missed = false;
    CountToRefresh = 0;
    
	slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
	slideButton = (Button) findViewById(R.id.handle);

	scoreView = (TextView) findViewById(R.id.scoreS);
	globImage = (ImageView) findViewById(R.id.footballer);
	first = (Button) findViewById(R.id.first);
	second = (Button) findViewById(R.id.second);
	third = (Button) findViewById(R.id.third);
	fourth = (Button) findViewById(R.id.fourth);
	Bar = (ProgressBar) findViewById(R.id.progressBar1);
	
	slideContent = (LinearLayout) findViewById(R.id.content);
	// 255 is full opacity, so the drawer content hides what lies behind it.
	slideContent.getBackground().setAlpha(255);
    skip = (Button) findViewById(R.id.skip);
    fiftyfifty = (Button) findViewById(R.id.fiftyfifty);
	
    // The buttons' starting backgrounds are kept so each new question can undo the green and red
    // marks that SelectAnswer sets.
    bgBut = first.getBackground();
    bgBut2 = second.getBackground();
    bgBut3 = third.getBackground();
    bgBut4 = fourth.getBackground();
	// The shared database must already be set by Menu, because getRenlarenFromDb queries it
	// straight away.
	db = Menu.database;

	// The rows must be loaded before the first question, because setRandomFootballer indexes id,
	// images and names.
	getRenlarenFromDb();
	setRandomFootballer();
	showTimer(COUNTDOWN_MILLIS);

    slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
  	  public void onDrawerOpened() {
  		  slideButton.setBackgroundResource(R.drawable.bottom_switcher);
  		  }
  	  });

    slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
  	  public void onDrawerClosed() {
  		  slideButton.setBackgroundResource(R.drawable.top_switcher);
  		  }
  	  });

    OnClickListener hints = new OnClickListener() {

        public void onClick(View v) {
        		// The hint button is disabled before the flag check, so a second press does
        		// nothing even while the drawer is open.
        		v.setEnabled(false);
            	switch (v.getId()) {
        		case R.id.fiftyfifty:
        			if (hintF) {
        				// temp_rand starts at 4, outside the button range 0 to 3, so the first
        				// draw is only kept off the right button. The second draw must also differ
        				// from the first. With trueBut 2, draws of 2, 0, 0 and 3 hide first and
        				// fourth, leaving the answer and one wrong name.
        				int rand, temp_rand = 4;
        				for (int i=0; i<2; i++) {
        					while (true) {
        						rand = new Random().nextInt(4);
        						if (rand != trueBut && rand != temp_rand) {
        							temp_rand = rand;
        							break;
        						}
        					}
                			if (rand == 0) {
                				first.setVisibility(View.GONE);
                			} else if (rand == 1){
                				second.setVisibility(View.GONE);
                			} else if (rand == 2){
                				third.setVisibility(View.GONE);
                			} else if (rand == 3){
                				fourth.setVisibility(View.GONE);
                			}
        				}
            			// Closing the drawer brings the shortened choice list back into view.
            			slidingDrawer.close();
            			hintF = false;
        			}
        			break;
        		case R.id.skip:
        			if (hintS) {
            			// A skip draws a new question without changing the score.
            			setRandomFootballer();
            			hintS = false;
            			slidingDrawer.close();
        			}
        			break;
        		}
        }
      };
      
      fiftyfifty.setOnClickListener(hints);
      skip.setOnClickListener(hints);
    

  }
  
  private void showTimer(int countdownMillis) {
      // Cancelling any earlier countdown keeps a single timer running.
      if (timer != null) timer.cancel();

      timer = new CountDownTimerWithPause(countdownMillis, TICK_MILLIS, true) {

          @Override
          public void onTick(long millisUntilFinished) {
  			  // This turns the remaining time into a percentage, so 90000 ms left gives
  			  // 100*90000/180000 = 50. The long division drops any fraction before Math.round sees
  			  // it.
  			  int progress = Math.round(100 * millisUntilFinished / COUNTDOWN_MILLIS);
  			  Bar.setProgress(progress);
          }

          @Override
          public void onFinish() {
          	Intent newActivity = new Intent(GameTime3.this, GetScore.class);
          	newActivity.putExtra("scores" , scores);
          	// Type 2 tells GetScore which mode to store the high score under and which activity
          	// its play-again button reopens.
          	newActivity.putExtra("type", 2);
          	newActivity.putExtra("imgname", imgname);
          	newActivity.putExtra("imageResource", imageResource);
          	startActivity(newActivity);
          	// Finishing here stops this game screen from staying under the score screen.
          	FinishHim();                    	
          }
      }.create();
  }
  
	private void setRandomFootballer() {
		  // The rows are reloaded after six questions. getRenlarenFromDb appends, so the arrays
		  // grow by the table's size each time.
		  if (CountToRefresh > 5) {
			  CountToRefresh = 0;
		  	  getRenlarenFromDb();
			  }
	  scoreView.setText(getResources().getString(R.string.scores) + ": " + String.valueOf(scores));
	  // missed is set by a wrong answer, so that answer leads here to the score screen instead of
	  // a new question.
	  if (!missed) {
		  // Each question starts with an empty set of used ids.
		  questionIds = new String[] {};
		  int rand, two, three, four, draws = 0;
		  // Up to 20 random draws look for a row not asked yet. On the 20th draw the history is
		  // cleared and that draw is kept even if it was asked before. With every row already
		  // asked, this is how play goes on.
		  do {
			  rand = new Random().nextInt(id.length);
	  		  draws++;
	    	  if  (draws >= 20) {
	    		  askedIds = new String[] {};
	    		  break;
	    		  }
			  } while (Arrays.asList(askedIds).contains(id[rand]));
		  
  		  CountToRefresh++;
		  // getIdentifier returns 0 when no bundled raw resource has this image name. In that case
		  // the picture is looked for as a file on external storage.
		  imageResource = this.getResources().getIdentifier("@raw/"+images[rand], null, getPackageName());
		  if (imageResource == 0) {
			  // imgname is kept so that GetScore can show the same picture.
			  imgname = "/sdcard/.renlaren/images/" + images[rand];
			  File imgFile = new  File(imgname);
			  if(imgFile.exists()) {
			      Drawable drawable = Drawable.createFromPath(imgname);
			      globImage.setBackgroundDrawable(drawable);
		  } else {
			  // When there is no file either, the method calls itself for another row. That call
			  // empties questionIds again and adds one more to CountToRefresh.
			  questionIds = GameTime.addElement(questionIds, id[rand]);
			  setRandomFootballer();
			  return;
		        }
		  } else {
			  globImage.setBackgroundResource(imageResource);
		  }
		  
		  // The answer is recorded before the wrong choices are drawn, so getRand never returns
		  // it. At least four renlaren are needed, or getRand never finishes.
		  questionIds = GameTime.addElement(questionIds, id[rand]);
		  trueInt = rand;
		  two = getRand();
		  three = getRand();
		  four = getRand();
		  int temp_array[] = { rand, two, three, four };
		  // The shuffle puts the answer at a random one of the four positions.
		  GameTime.shuffleArray(temp_array);
		  first.setText(names[temp_array[0]]);
		  second.setText(names[temp_array[1]]);
		  third.setText(names[temp_array[2]]);
		  fourth.setText(names[temp_array[3]]);

		  // All four buttons are shown again because a fifty-fifty may have hidden two.
		  first.setVisibility(View.VISIBLE);
		  second.setVisibility(View.VISIBLE);
		  third.setVisibility(View.VISIBLE);
		  fourth.setVisibility(View.VISIBLE);
		  
		  first.setTextColor(getBaseContext().getResources().getColor(R.color.white));
		  second.setTextColor(getBaseContext().getResources().getColor(R.color.white));
		  third.setTextColor(getBaseContext().getResources().getColor(R.color.white));
		  fourth.setTextColor(getBaseContext().getResources().getColor(R.color.white));

		  first.setBackgroundDrawable(bgBut);
		  second.setBackgroundDrawable(bgBut2);
		  third.setBackgroundDrawable(bgBut3);
		  fourth.setBackgroundDrawable(bgBut4);
		  
		  // trueBut records which position the answer landed on after the shuffle. For example,
		  // with temp_array {7, 3, 12, 5} and trueInt 12, trueBut is 2. Fifty-fifty uses it, and
		  // so does the green mark after a miss.
		  if (trueInt == temp_array[0])
			  trueBut = 0;
		  else
			  if (trueInt == temp_array[1])
				  trueBut = 1;
			  else
				  if (trueInt == temp_array[2])
					  trueBut = 2;
				  else
					  if (trueInt == temp_array[3])
				  		trueBut = 3;

		  // Each listener keeps the row index shown on its button, and SelectAnswer compares it
		  // with trueInt.
		  first.setOnClickListener(new SelectAnswer(temp_array[0]));
		  second.setOnClickListener(new SelectAnswer(temp_array[1]));
		  third.setOnClickListener(new SelectAnswer(temp_array[2]));
		  fourth.setOnClickListener(new SelectAnswer(temp_array[3]));
		  // SelectAnswer disables all four buttons, so they are enabled again here for the new
		  // question.
		  first.setEnabled(true);
		  second.setEnabled(true);
		  third.setEnabled(true);
		  fourth.setEnabled(true);
		  // The id counts as asked only once its question has been fully set up.
		  askedIds = GameTime.addElement(askedIds, id[rand]);
	  	} else {
  		// Cancelling first stops the countdown's onFinish from opening a second score screen.
  		timer.cancel();
	  	Intent newActivity = new Intent(GameTime3.this, GetScore.class);
	  	newActivity.putExtra("scores" , scores);
	  	newActivity.putExtra("type", 2);
	    newActivity.putExtra("imgname", imgname);
	    newActivity.putExtra("imageResource", imageResource);
	  	startActivity(newActivity);
        FinishHim();
  	  }  
	}
  
  /**
   * Draws again until the row's id is not yet in questionIds, then records it. Three calls
   * therefore give three wrong choices that differ from each other and from the answer.
   */
  private int getRand() {
	  int rand;
	  boolean ok = false;
	  do {
	  rand = new Random().nextInt(id.length);
	  if (!Arrays.asList(questionIds).contains(id[rand]))
		  ok = true;
      } while (!ok);
	questionIds = GameTime.addElement(questionIds, id[rand]);
    return rand;
  }
  
  
  /**
   * Appends every row that has a picture, ordered by name, keeping id[i], names[i] and
   * images[i] from the same row. An empty table adds nothing.
   */
  private void getRenlarenFromDb() {
	      // Columns come back in the order id, name, image, which getString(0), getString(1) and
	      // getString(2) rely on.
	      Cursor friendCursor = db.query(TABLE_NAME, new String[] {FOOT_ID, FOOT_NAME, FOOT_IMAGE}
	      																, null, null, null, null, FOOT_NAME);
	      // On an empty result the cursor is already after the last row, so the loop is skipped.
	      // Inside the do-while, continue jumps to the moveToNext condition, so a skipped row
	      // still advances the cursor.
	      friendCursor.moveToFirst();
	      if (!friendCursor.isAfterLast()){
	        do {
	        	// A row without a picture can't be asked.
	        	if (!GameTime.hasPicture(this, friendCursor.getString(2))) continue;
	        	id = GameTime.addElement(id, friendCursor.getString(0));
	    	    names = GameTime.addElement(names, friendCursor.getString(1));
	    	    images = GameTime.addElement(images, friendCursor.getString(2));
	      } while (friendCursor.moveToNext());
	      }
  	      friendCursor.close();
	    }
  
  @Override  
  protected void onPause() {
	  // Leaving the screen, including when GetScore starts, ends the game.
	  FinishHim();
	  super.onPause();
  }

  @Override  
  protected void onDestroy() {
	  super.onDestroy();
  }  
  
  
  /**
   * Passing null to removeCallbacksAndMessages drops every pending post, so a queued next question
   * cannot run after finish.
   */
  public void FinishHim() {
	  timer.cancel();
	  handler.removeCallbacksAndMessages(null);
	  super.finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Only the first press of Back or Menu counts, because held-key repeats have a repeat count
      // above zero. The key is still passed on to the superclass afterwards.
      if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) 
    		  && event.getRepeatCount() == 0) {
          FinishHim();
      }
      return super.onKeyDown(keyCode, event);
  }

  
  /**
   * Handles one answer button and holds the row index of the name shown on it.
   */
  public class SelectAnswer implements OnClickListener {
	  int selectedInt;
	  
	  public SelectAnswer (int selectedInt) {
		this.selectedInt = selectedInt;
	  }
	  	 
	  public void onClick(View v) {
		  // The countdown is paused during the 200 ms feedback and is resumed by the delayed
		  // runnable below.
		  timer.pause();
          // Disabling all four buttons keeps a second tap from scoring or missing twice.
          first.setEnabled(false);
          second.setEnabled(false);
          third.setEnabled(false);
          fourth.setEnabled(false);
		  if (selectedInt == trueInt) {
              v.setBackgroundResource(R.color.green);
              // An alpha of 80 out of 255 leaves the green tint translucent.
              v.getBackground().setAlpha(80);
              ((Button) v).setTextColor(getBaseContext().getResources().getColor(R.color.green));
              scores = scores + 25;
			  } else {
					((Button) v).setTextColor(getBaseContext().getResources().getColor(R.color.red));
			        v.setBackgroundResource(R.color.red);
			        v.getBackground().setAlpha(80);
				  Button tempBut = null;
				  // trueBut picks the button that holds the answer, so it can be marked green next
				  // to the red wrong choice.
				  if (trueBut == 0)
					  tempBut = first;
				  else 
					  if (trueBut == 1)
						  tempBut = second;
					  else
						  if (trueBut == 2)
							  tempBut = third;
						  else
							  if (trueBut == 3)
								  tempBut = fourth;
                  tempBut.setBackgroundResource(R.color.green);
                  tempBut.getBackground().setAlpha(80);
                  tempBut.setTextColor(getBaseContext().getResources().getColor(R.color.green));
		    	  // The next setRandomFootballer call ends the game.
		    	  missed = true;
		    	  }
		  // After 200 ms the countdown resumes and setRandomFootballer runs. It shows the next
		  // question, or the score screen when missed is set.
		  handler.postDelayed(new Runnable(){ public void run(){ timer.resume(); setRandomFootballer(); }  }, 200); 
	  }
}
  
}
