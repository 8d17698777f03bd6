/*
 * Runs a three-minute picture quiz: rows loaded from the shared SQLite database fill three
 * index-aligned arrays (ids, names, image names). Each question shows one row's picture and four
 * distinct names on shuffled buttons. A correct tap adds 25 points and a wrong tap takes 25 away.
 * The static click flag and a 200 ms handler post gate each answer before the next question. When
 * the countdown ends, the score and the last picture go to GetScore, and the activity finishes;
 * pausing or pressing back or menu also finishes it, without the result screen.
 */
package renlaren;

import android.app.Activity;
import android.content.Context;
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

public class GameTime extends Activity {
    public static final String LOGTAG = "myLogs";
    private ProgressBar Bar;
    private TextView scoreView;
    private Button first, second, third, fourth,fiftyfifty,skip;
    private CountDownTimerWithPause timer;
    /**
     * The countdown is asked to tick every millisecond, and each tick redraws the progress bar.
     */
    private final int TICK_MILLIS = 1;
    /**
     * 180 * 1000 = 180000 ms, a three-minute round.
     */
    private final int COUNTDOWN_MILLIS = 180 * 1000;
    private String[] names;
    private String[] id;
    private String[] images;
    /**
     * Ids already asked this game, so questions repeat only after a reset in setRandomFootballer;
     * questionIds instead holds the ids used by the current four buttons.
     */
    private String[] askedIds;
    private String[] questionIds;
    private ImageView globImage;
    private boolean hintF=true,hintS=true;
    private Handler h;
    /**
     * Static gate so that only one answer tap counts until the delayed runnable in SelectAnswer
     * sets it back to true.
     */
    private static boolean click = true;
    /**
     * trueInt is the correct row's index into id, names and images; trueBut is the position (0 to
     * 3) of the button that shows it.
     */
    private int trueInt, trueBut,scores; //answer position
    private SlidingDrawer slidingDrawer;
    private Button slideButton;
    private LinearLayout slideContent;
    /**
     * Stays 0 when the image isn't bundled as a raw resource, in which case imgname holds the
     * sdcard path instead.
     */
    private int imageResource = 0; //drawable image
    private String imgname =""; // sdcard image
    /**
     * Counts calls to setRandomFootballer since the last reload, including calls that were retried
     * because a file was missing.
     */
    private static int CountToRefresh;
    /**
     * Original button backgrounds, saved once so each new question can undo the green and red
     * answer colouring.
     */
    private Drawable  bgBut,bgBut2,bgBut3,bgBut4;
    private static final String TABLE_NAME = "renlaren";
    private static final String FOOT_ID = "_id";
    private static final String FOOT_NAME = "name";
    private static final String FOOT_IMAGE = "image";
    private SQLiteDatabase db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.game);

        names = new String[]{};
        id = new String[]{};
        images = new String[]{};
        askedIds = new String[]{};

        click = true;
        scores = 0;
        CountToRefresh =0;

        h = new Handler();
        slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer);
        slideButton = (Button)findViewById(R.id.handle);

        scoreView = (TextView) findViewById(R.id.scoreS);
        globImage = (ImageView) findViewById(R.id.footballer);
        first = (Button) findViewById(R.id.first);
        second = (Button) findViewById(R.id.second);
        third = (Button) findViewById(R.id.third);
        fourth = (Button) findViewById(R.id.fourth);

        Bar = (ProgressBar) findViewById(R.id.progressBar1);
        slideContent = (LinearLayout)findViewById(R.id.content);
        // Alpha 255 keeps the drawer content's background fully opaque.
        slideContent.getBackground().setAlpha(255);
        skip = (Button) findViewById(R.id.skip);
        fiftyfifty = (Button) findViewById(R.id.fiftyfifty);

        bgBut = first.getBackground();
        bgBut2 = second.getBackground();
        bgBut3 = third.getBackground();
        bgBut4 = fourth.getBackground();

        // The database is owned by Menu and must already be open, or the query in
        // getRenlarenFromDb fails.
        db = Menu.database;

        // The arrays must be filled before the first question, because setRandomFootballer draws
        // indices from id.length.
        getRenlarenFromDb();
        //set views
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

        // One listener serves both hints; the pressed button is disabled straight away, so each
        // hint works once per game.
        View.OnClickListener hints = new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                switch(v.getId()){
                    case R.id.fiftyfifty:
                        if(hintF){
                            // temp_rand starts at 4, which matches no button, so the first pick
                            // may be any wrong button and the second must differ from it. For
                            // example, with trueBut 2, the draws 2, 0, 0, 3 hide buttons 0 and 3.
                            int temp_rand = 4, rand;
                            for(int i=0;i<2;) {
                                rand = new Random().nextInt(4);
                                if (!(rand == trueBut) && !(rand == temp_rand)) {
                                    temp_rand = rand;
                                    if(rand == 0) first.setVisibility(View.GONE);
                                    else if(rand == 1) second.setVisibility(View.GONE);
                                    else if(rand == 2) third.setVisibility(View.GONE);
                                    else if(rand == 3) fourth.setVisibility(View.GONE);
                                    i++;
                                }
                            }
                            slidingDrawer.close();
                            hintF = false;
                        }
                        break;
                    case R.id.skip:
                        if(hintS) {
                            // Skipping asks a new question without touching the score.
                            setRandomFootballer();
                            slidingDrawer.close();
                            hintS = false;
                        }
                        break;
                }

            }
        };

        fiftyfifty.setOnClickListener(hints);
        skip.setOnClickListener(hints);
    }
    private void showTimer(int countdownMillis){
        if (timer != null) {
            timer.cancel();
        }

        // Any earlier timer is cancelled first, so only one countdown drives the bar and onFinish.
        timer = new CountDownTimerWithPause(countdownMillis, TICK_MILLIS, true) {
            public void onTick(long millisUntilFinished) {
                // 100 * millisUntilFinished is divided by the full 180000 ms before rounding, so
                // 90000 ms left gives 50 and 1799 ms left gives 0.
                int progress = Math.round(100 * millisUntilFinished / COUNTDOWN_MILLIS);
                Bar.setProgress(progress);
            }
            public void onFinish() {
                // The type 1 extra, the score and the last picture (resource id or sdcard path)
                // are handed to the result screen.
                Intent newActivity = new Intent(GameTime.this, GetScore.class);
                newActivity.putExtra("scores", scores);
                newActivity.putExtra("type", 1);
                newActivity.putExtra("imgname", imgname);
                newActivity.putExtra("imageResource", imageResource);
                startActivity(newActivity);
                FinishHim();
            }
        }.create();

    }
    /**
     * Formats milliseconds as minutes:seconds.millis, padding seconds to two digits and millis to
     * three; 65007 gives 1:05.007.
     */
    public static String formatToTime(long ttime) {
        long times = ttime/1000/60;
        long times2 = ttime/1000%60;
        long ms = ttime%1000;
        String mms;
        if(ms<10) mms = "00"+String.valueOf(ms);
        else if(ms<100) mms = "0"+String.valueOf(ms);
        else mms = String.valueOf(ms);
        String returns;
        if(times2<10) returns = times+":0"+times2+"."+mms;
        else returns = times+":"+times2+"."+mms;
        return returns;
    }
    private void setRandomFootballer(){

        // After six counted calls, the rows are queried again; getRenlarenFromDb appends them to
        // the existing arrays.
        if(CountToRefresh>5){
            CountToRefresh =0;
            getRenlarenFromDb();
        }

        scoreView.setText(getResources().getString(R.string.scores) + ": "+String.valueOf(scores));
        questionIds = new String[]{};
        int rand;
        int draws = 0;
        // Up to 20 random draws look for an id not yet asked; on the 20th, askedIds is cleared and
        // that last draw is used even if it was asked before.
        do{
            rand = new Random().nextInt(id.length);
            draws++;
            if(draws>=20){
                askedIds = new String[]{};
                break;
            }
        }while(Arrays.asList(askedIds).contains(id[rand]));
        CountToRefresh++;

        imageResource = getResources().getIdentifier("@raw/"+images[rand], null, getPackageName());
        // When no raw resource matches the image name, the picture is looked for in the sdcard
        // images folder.
        if(imageResource==0){
            imgname = "/sdcard/.renlaren/images/"+images[rand];
            File imgFile = new File(imgname);
            if(!imgFile.exists()){
                questionIds = addElement(questionIds,id[rand]);
                // Recursion draws a new question when the file is missing; questionIds is reset at
                // the top of that call.
                setRandomFootballer();
                return;
            }
            Drawable drawable = Drawable.createFromPath(imgname);
            globImage.setBackgroundDrawable(drawable);
        }else{
            globImage.setBackgroundResource(imageResource);
        }
        questionIds = addElement(questionIds,id[rand]);
        trueInt = rand;
        int two, three, four;
        // Each distractor comes from getRand, which excludes ids already in questionIds, so all
        // four names belong to different ids.
        two = getRand();
        three = getRand();
        four = getRand();
        int[] temp_array = new int[]{rand,two,three,four};
        shuffleArray(temp_array);

        first.setText(names[temp_array[0]]);
        second.setText(names[temp_array[1]]);
        third.setText(names[temp_array[2]]);
        fourth.setText(names[temp_array[3]]);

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

        // Finds where the correct index landed after the shuffle, so the hints and the
        // wrong-answer highlight know which button is right.
        if( trueInt == temp_array[0]) trueBut = 0;
        else if(trueInt == temp_array[1]) trueBut = 1;
        else if(trueInt == temp_array[2]) trueBut = 2;
        else if(trueInt == temp_array[3]) trueBut = 3;

        // Each button's listener carries the row index it shows, and the answer is judged by
        // comparing that index with trueInt.
        first.setOnClickListener(new SelectAnswer(temp_array[0]));
        second.setOnClickListener(new SelectAnswer(temp_array[1]));
        third.setOnClickListener(new SelectAnswer(temp_array[2]));
        fourth.setOnClickListener(new SelectAnswer(temp_array[3]));

        first.setEnabled(true);
        second.setEnabled(true);
        third.setEnabled(true);
        fourth.setEnabled(true);

        askedIds = addElement(askedIds,id[rand]);
    }

    /**
     * Retries until it draws an id not already on a button; with fewer than four distinct ids the
     * loop never ends.
     */
    private int getRand(){
        int rand;
        boolean ok = false;
        do{
            rand = new Random().nextInt(id.length);
            if(!Arrays.asList(questionIds).contains(id[rand]))
                ok = true;
        }while(!ok);
        questionIds = addElement(questionIds,id[rand]);
        return rand;
    }
    /**
     * Fisher–Yates shuffle in place: each position i swaps with a random index from 0 to i, and
     * the last pass swaps position 0 with itself.
     */
    public static void shuffleArray(int[] ar){
        Random rnd = new Random();
        for (int i = ar.length - 1; i >= 0; i--){
            int index = rnd.nextInt(i + 1);
            int temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }
    /**
     * Appends every row that has a picture, ordered by name; id, names and images stay
     * index-aligned.
     */
    private void getRenlarenFromDb(){
        // делаем запрос из таблицы Renlaren, получаем Cursor
        Cursor friendCursor = db.query(TABLE_NAME, new String[] { FOOT_ID, FOOT_NAME, FOOT_IMAGE },
                null, null, null, null, FOOT_NAME);

        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        friendCursor.moveToFirst();

        // moveToFirst's result is ignored, and isAfterLast guards against an empty table; inside
        // the do-while, continue jumps to moveToNext, so skipped rows still advance the cursor.
        if (!friendCursor.isAfterLast()) {
            do {
                // A row without a picture can't be asked.
                if (!hasPicture(this, friendCursor.getString(2))) continue;
                id = addElement(id,friendCursor.getString(0));
                names = addElement(names,friendCursor.getString(1));
                images = addElement(images,friendCursor.getString(2));
            } while (friendCursor.moveToNext());
        }
        friendCursor.close();
    }

    public class SelectAnswer implements View.OnClickListener {
        int selectedInt = 0;
        public SelectAnswer(int selectedInt) {
            super();
            this.selectedInt = selectedInt;
        }
        public void onClick(View v) {
            // The static click flag is cleared first, and the buttons are disabled and the timer
            // paused, so further taps do nothing until the next question is set.
            if(click){
                click = false;
                timer.pause();
                slidingDrawer.close();
                first.setEnabled(false);
                second.setEnabled(false);
                third.setEnabled(false);
                fourth.setEnabled(false);
                if(selectedInt == trueInt){

                    v.setBackgroundResource(R.color.green);
                    v.getBackground().setAlpha(80);
                    ((Button) v).setTextColor(getBaseContext().getResources().getColor(R.color.green));
                    // The score can go below zero, because a wrong answer always subtracts 25.
                    scores = scores+25;

                } else {
                    ((Button) v).setTextColor(getBaseContext().getResources().getColor(R.color.red));
                    v.setBackgroundResource(R.color.red);
                    v.getBackground().setAlpha(80);

                    // The wrong tap is red, and the button at trueBut is also coloured green to
                    // show the right answer.
                    Button tempBut = null;
                    if(trueBut ==0) tempBut = first;
                    else if(trueBut ==1) tempBut = second;
                    else if(trueBut ==2) tempBut = third;
                    else if(trueBut ==3) tempBut = fourth;

                    tempBut.setBackgroundResource(R.color.green);
                    tempBut.getBackground().setAlpha(80);

                    tempBut.setTextColor(getBaseContext().getResources().getColor(R.color.green));
                    scores = scores-25;
                }

                // After 200 ms the timer resumes, the next question is set up, and taps are
                // accepted again; FinishHim drops this runnable if the activity ends first.
                h.postDelayed(new Runnable() {
                    public void run() {
                        timer.resume();
                        setRandomFootballer();
                        click = true;
                    }
                }, 200);


            }


        }
    }
    /**
     * True when the image is bundled as a raw resource or downloaded to the images folder.
     */
    public static boolean hasPicture(Context context, String image) {
        // Uses the same two lookups as setRandomFootballer, so every row loaded can be shown by
        // one of them.
        return context.getResources().getIdentifier("@raw/"+image, null, context.getPackageName()) != 0
                || new File("/sdcard/.renlaren/images/"+image).exists();
    }
    /**
     * Returns a new array one slot longer with the value added last; the caller must store the
     * result.
     */
    public static String[] addElement(String[] org, String added) {
        String[] result = Arrays.copyOf(org, org.length + 1);
        result[org.length] = added;
        return result;
    }
    protected void onPause() {
        // Leaving the screen ends the game at once, without starting GetScore.
        FinishHim();
        super.onPause();
    }
    protected void onDestroy() {
        super.onDestroy();
    }
    public void FinishHim(){
        // Cancelling the timer and clearing the handler stops onFinish and any pending
        // next-question runnable from running after the activity ends.
        timer.cancel();
        h.removeCallbacksAndMessages(null);
        super.finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back and menu buttons
        if (((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) && event.getRepeatCount() == 0) {
            // Only the first press finishes the game; repeated key events pass straight to the
            // default handling.
            FinishHim();
        }
        return super.onKeyDown(keyCode, event);
    }

}
