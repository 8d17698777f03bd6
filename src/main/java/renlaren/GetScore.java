/*
 * Shows the end-of-game screen: the final score, the last question's picture, and a new-record
 * banner. Intent extras give the score, the mode type and the picture. A positive score that no
 * stored score of the same type matches or beats is inserted into highscores under the name
 * "unnamed". The score message can be shared to Facebook through a session and a me/feed post, to
 * Twitter on a background thread, or through a web dialog. Play again reopens the mode picked by
 * type, and the menu button just closes.
 */
package renlaren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dalroro.renlaren.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter_api.TwitterApp;

import vk_api.Api;

public class GetScore extends Activity implements OnClickListener {

	private static final String TABLE_NAME = "highscores";
	private static final String HIGH_SCORE = "scores";
	private static final String HIGH_NAME = "name";
	private static final String HIGH_TYPE = "type";
	TextView scoreView;
	LinearLayout mainLayout;
	Button buttonOk, playAgain, toMenu;
	EditText editText;
    ImageButton vkButton, fbButton, twiButton;
	ImageView globImage;
    private String scores, username = "", type, name = "";
	private Intent newActivity;
	private SQLiteDatabase db;
    private TwitterApp mTwitter;
    /**
     * These static fields are shared by the sharing callbacks and are set again in each onCreate.
     */
    static String googlePlayLink = Menu.googlePlayLink;
    static ProgressDialog progressDialog;
    static String message;
    static final String LOGTAG = "VK.API";
    /**
     * Facebook permission a session must hold before publishStory posts.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.get_score); 

	    scoreView = (TextView) findViewById(R.id.score);
		editText = (EditText) findViewById(R.id.editText);
		buttonOk = (Button) findViewById(R.id.buttonOk);
	    playAgain = (Button) findViewById(R.id.playagain);
	    toMenu = (Button) findViewById(R.id.tomenu);
	    mainLayout = (LinearLayout) findViewById(R.id.layout);
		vkButton = (ImageButton) findViewById(R.id.vkButton);
	    twiButton = (ImageButton) findViewById(R.id.twiBut);
	    fbButton = (ImageButton) findViewById(R.id.fbBut);
	    
	    globImage = (ImageView) findViewById(R.id.globImage);
	    db = Menu.database;
		Intent intent = getIntent();
	    // Each extra is read through toString, so all four must be present; GameTime3 puts all of
	    // them.
	    scores = intent.getExtras().get("scores").toString();
	    type = intent.getExtras().get("type").toString();
	    // imageResource 0 means no bundled resource, so the picture is loaded from the file path
	    // in imgname if that file exists.
	    int imageResource = Integer.parseInt(intent.getExtras().get("imageResource").toString());
	    String imgname = intent.getExtras().get("imgname").toString();
		if (imageResource == 0) {
			  File imgFile = new  File(imgname);
			  if(imgFile.exists()) {
			      Drawable drawable = Drawable.createFromPath(imgname);
			      globImage.setBackgroundDrawable(drawable);
			  }
		} else {
			  globImage.setBackgroundResource(imageResource);
		}
	  
	    progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
	    progressDialog.setMessage(getResources().getString(R.string.loading));
	    // The share text is the first title string, the score and the second title string joined
	    // with spaces.
	    message = getResources().getString(R.string.sharing_title1) + " " + scores + " " + getResources().getString(R.string.sharing_title2);
	    
	    mTwitter = new TwitterApp(this, getResources().getString(R.string.twitter_oauth_key), getResources().getString(R.string.twitter_oauth_secret));
	    // The listener receives the outcome of the Twitter login started by authorize and posts
	    // once the login succeeds.
	    mTwitter.setListener(mTwLoginDialogListener);
	    
        vkButton.setOnClickListener(this);
        fbButton.setOnClickListener(this);
        twiButton.setOnClickListener(this);
	    playAgain.setOnClickListener(this);
	    toMenu.setOnClickListener(this);
	    
	    scoreView.setText(String.valueOf(scores));
	    
	    // A zero score never becomes a record.
	    if (Integer.parseInt(scores) > 0) {
	    
	    	// Asks for up to five stored scores of this type that are at least as high; only
	    	// whether any exist matters. With a score of 150, a stored 200 or 150 means no record,
	    	// while a stored 100 alone leaves the cursor empty.
	    	Cursor friendCursor = db.query(false, TABLE_NAME, new String[]
	    			{HIGH_NAME, HIGH_SCORE}, HIGH_TYPE+"="+type+" AND "+HIGH_SCORE+">="+scores, null, null, null, HIGH_SCORE+" DESC", "5");
	        friendCursor.moveToFirst();
	        // no stored score of this type is as high, so this one is a new record
	        if (friendCursor.isAfterLast()){
	        findViewById(R.id.newRecord).setVisibility(View.VISIBLE);
	        name = "unnamed";
	        String query = "INSERT INTO highscores (`name`, `scores`, `type`) VALUES (?, ?, ?)";
	        // The row is written with bound parameters.
	        db.execSQL(query, new Object[] {name, scores, type});            	
	        }
	        friendCursor.close();
	    	}
    }
    
    private void shareFb(){
        // With a session already open, a fresh session is opened for reading and its callback goes
        // on to publishStory. Otherwise openActiveSession may show the login UI, and once the
        // session opens, shareFb runs again and takes this first branch.
        if (Session.getActiveSession() != null && !(Session.getActiveSession().isClosed())) {
            progressDialog.show();
        	Session newSession = new Session(getApplicationContext());
        	Session.setActiveSession(newSession);
        	newSession.openForRead(new Session.OpenRequest(this).setCallback(new FacebookSessionStatusCallback()));
          }
        else
        	{
        	Session.openActiveSession(this, true, new Session.StatusCallback() {
                public void call(Session session, SessionState state, Exception exception) {
          	    	 progressDialog.dismiss();
                   if (session.isOpened()) {
              	    	 shareFb();
                              }
          		  }
                });
        	}
    }

    private void publishStory() {	
    	// Dismissing and then showing the dialog leaves it on screen while the post runs.
    	progressDialog.dismiss();
        progressDialog.show();
        Session session = Session.getActiveSession();

        if (session != null){

            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            // Without publish_actions, the permission is requested and the method returns without
            // posting.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                progressDialog.dismiss();
                return;
            }

            // The post carries the score message as its name and the store link.
            Bundle postParams = new Bundle();
            postParams.putString("name", message);
            postParams.putString("link", googlePlayLink);
            Request.Callback callback= new Request.Callback() {
                public void onCompleted(Response response) {
          	    	 progressDialog.dismiss();
                    // A refused post has no graph object, and an empty one gives no "id".
                    JSONObject graphResponse = response.getGraphObject() == null ? new JSONObject() : response
                                               .getGraphObject()
                                               .getInnerJSONObject();
                    String postId = null;
                    try {
                        postId = graphResponse.getString("id");
                                             } catch (JSONException e) {
                                                                       }
                    // A failed post is only logged; the user is shown no message.
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.i(LOGTAG, "error " + error.getErrorMessage());
                                       } else {
                    	Toast toast = Toast.makeText(GetScore.this,
                    							getResources().getString(R.string.success)
                    							, 100);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
                        toast.show();
                        Log.i(LOGTAG, "postId " + postId);
                                              } 
                                      }
                                };

            // The post goes to the user's feed as a POST request and runs off the main thread in
            // RequestAsyncTask.
            Request request = new Request(session, "me/feed", postParams, 
                                          HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }   
    
    /**
     * Returns true when every element of subset is in superset, so an empty subset always passes.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Runs on each state change of the session opened in shareFb and tries to publish every time.
     */
    private class FacebookSessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            progressDialog.dismiss();
            publishStory();
        }
    }

    
    /**
     * updateStatus runs on a new thread because it uses the network. The result goes back through
     * mHandler as what 0 on success or 1 on any exception.
     */
    private void postToTwitter( final String status) {
        progressDialog.show();
        Thread t = new Thread() {
            public void run() {
                int what = 0;
                try {
                     mTwitter.updateStatus(status);
                    }
                catch (Exception e) {
                     what = 1;
                    }
                mHandler.sendMessage(mHandler.obtainMessage(what));
            }
        };
        t.start();
    }

    // Twitter
    private final TwitterApp.TwDialogListener mTwLoginDialogListener =
            new TwitterApp.TwDialogListener() {

        public void onComplete(String value) {
            // An empty Twitter username is replaced by "No Name".
            username = mTwitter.getUsername();
            username = ( username.equals("") ) ? "No Name" : username;
            // After a login this post puts the link on a new line, while the button path uses a
            // space.
            postToTwitter(message + "\n" + googlePlayLink);        
            }

        public void onError(String value) {
        	Toast toast = Toast.makeText(GetScore.this, "Twitter connection failed", 100);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
            toast.show();
        }
    };
   
    
    /**
     * Created with the activity on the main thread, so handleMessage can show toasts and dismiss
     * the dialog for the posting thread.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
		// what is 1 when updateStatus failed.
		Toast toast = Toast.makeText(GetScore.this, msg.what == 0 ? getResources().getString(R.string.success) : "Twitter post failed", 100);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
        toast.show();
    	progressDialog.dismiss();
	}
    };

    
	public void FinishHim() {
  	  super.finish();
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	  FinishHim();
	      	}
	      return super.onKeyDown(keyCode, event);
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands login and permission results to the active Facebook session so the open or
        // permission request can finish.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case (R.id.fbBut):
       			// The dialog is shown before shareFb, which covers the path that goes through
       			// openActiveSession.
       			progressDialog.show();
        		shareFb();
			break;
		case (R.id.vkButton):
            // Sharing here opens a web dialog on the Api URL with the score message.
            new WebViewDialog(this, Api.getUrl(), message).show(); 
			break;
		case (R.id.twiBut):
            // With a stored token the tweet is sent at once. Otherwise authorize runs, and
            // mTwLoginDialogListener posts after a successful login.
            if (mTwitter.hasAccessToken())
            { 
            	postToTwitter(message + " " + googlePlayLink);
	        }
	        else
	        {
	            mTwitter.authorize();
	        }
            break;			
		case (R.id.playagain):
			  // Type 1 reopens GameTime, 2 reopens GameTime3 and 3 reopens GameError.
			  switch (Integer.parseInt(type)) {
			  case 1: newActivity = new Intent(GetScore.this, GameTime.class); break;
			  case 2: newActivity = new Intent(GetScore.this, GameTime3.class); break;
			  case 3: newActivity = new Intent(GetScore.this, GameError.class); break;
			  }
	    	  startActivity(newActivity);
	    	  // Finishing keeps Back in the new game from returning to this score screen.
	    	  FinishHim();
			break;
		case (R.id.tomenu):
			  	FinishHim();
			break;
		default: break;
		 }
	}

}
