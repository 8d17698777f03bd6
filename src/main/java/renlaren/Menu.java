/*
 * Main menu: the user picks one of three modes, starts the matching game or the high-score screen,
 * and shares a message with a store link on Facebook, VK or Twitter. onCreate opens the SQLite
 * database into a static field that other screens read and fetches the share link. If external
 * storage is writable, it also starts a background sync: a check request that, on the reply
 * "check", fetches a list of name and image entries. Each missing image is downloaded to the
 * images directory and recorded in the renlaren table. When every download task of a batch has
 * finished, the cycle repeats 30 seconds later. Requests go through get_data on AsyncTask threads,
 * and Twitter posts run on a plain thread that reports back through mHandler.
 */
package renlaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import twitter_api.TwitterApp;

import vk_api.Api;

public class Menu extends Activity implements View.OnClickListener {
	public static final String LOGTAG = "myLogs";
	private Intent newActivity;
	/**
	 * Opened in onCreate and read by other screens such as HighScores; only FinishHim closes it.
	 */
	public static SQLiteDatabase database;
	private static final String DB_NAME = "footballs.sqlite3";
	ImageButton but1, but2, but3;
	ImageButton vkButton, fbButton, twiButton;
	TextView modeText;
	Button startButton, highScores;
	static ProgressDialog progressDialog;
	/**
	 * Collects every Set-Cookie header that get_data sees and sends them all back on each later
	 * request, joined with ";".
	 */
	static String cookies = "";
	/**
	 * googlePlayLink starts as a string resource and is replaced by the server's reply to
	 * getShareLink; message is the share text used by all three networks.
	 */
	static String googlePlayLink = "", message;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * entryCount is the number of entries in the last "updating" response. finishedCount is how
	 * many DownloadImageTask runs have finished. When the two are equal, the batch is done.
	 */
	private static int entryCount = 0, finishedCount = 0;
	
	private TwitterApp mTwitter;
    private String username = "";
	
	/**
	 * Uses the same numbering as HighScores. The default 2 makes the start button open GameTime3.
	 */
	private int mode = 2;
	
	/**
	 * Runs after a Twitter login finishes. An empty username becomes "No Name", and the post then
	 * goes out with a space between the text and the link.
	 */
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        @Override
    	public void onComplete(String value) {
        	username = mTwitter.getUsername();
    		username	= (username.equals("")) ? "No Name" : username;
			postToTwitter(message + " " + googlePlayLink);
        }
        @Override
        public void onError(String value) {
        	Toast toast = 
					 Toast.makeText(Menu.this,
							 "Twitter connection failed",
							 100);
					 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					 toast.show();
        }
    };
    
    /**
     * Runs on the main thread with the code sent by postToTwitter: 0 shows the success text and
     * anything else shows the failure text. The shared progress dialog is dismissed in both cases.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	// what is 1 when updateStatus failed.
        	Toast toast = Toast.makeText(Menu.this, msg.what == 0 ? getResources().getString(R.string.success) : "Twitter post failed", 100);
			 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			 toast.show();
			 
			 progressDialog.dismiss();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  
		setContentView(R.layout.start_menu);
		mode = 2;
		
		but1 = (ImageButton) findViewById(R.id.mode1);
		but2 = (ImageButton) findViewById(R.id.mode2);
		but3 = (ImageButton) findViewById(R.id.mode3);
		
		startButton = (Button) findViewById(R.id.startGame);
		highScores = (Button) findViewById(R.id.highScores);
		
		modeText = (TextView) findViewById(R.id.modeText);
		
		vkButton = (ImageButton) findViewById(R.id.vkButton);
		twiButton = (ImageButton) findViewById(R.id.twiBut);
		fbButton = (ImageButton) findViewById(R.id.fbBut);
		
		but1.setOnClickListener(this);
		but2.setOnClickListener(this);
		but3.setOnClickListener(this);
		
		startButton.setOnClickListener(this);
		highScores.setOnClickListener(this);
		
		// One static dialog is shared by the Facebook and Twitter paths; each path shows it, and
		// its callback dismisses it.
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getResources().getString(R.string.loading));
		
		message = getResources().getString(R.string.sharing_title3);
		googlePlayLink = getResources().getString(R.string.googlePlayLink);
		
		mTwitter = new TwitterApp(this,
  	    		getResources().getString(R.string.twitter_oauth_key),
        		getResources().getString(R.string.twitter_oauth_secret));
        mTwitter.setListener(mTwLoginDialogListener);
				
        vkButton.setOnClickListener(this);
        fbButton.setOnClickListener(this);
        twiButton.setOnClickListener(this);
				
		String url = "http://quiz-server.example/renlaren/getShareLink.php";
		// On any reply other than "error", the server's link replaces the resource default.
		new getHTML().execute(url, "", "getShareLink");
		
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_NAME);
		// This must happen before anything reads database, including DownloadImageTask and
		// HighScores.
		database = dbOpenHelper.openDataBase();
        
        File sdDir = new File(Environment.getExternalStorageDirectory().getPath());
        
        if (sdDir.exists() && sdDir.canWrite()) {
        	File imagesDir = new File(sdDir.getAbsolutePath() + "/.renlaren/images/");
        	// A missing images directory is taken as a first run: the directory is created and the
        	// home-screen shortcut is requested. Later launches find the directory and skip the
        	// shortcut.
        	if(!imagesDir.isDirectory())
        	{
        		imagesDir.mkdirs();
        		addShortcut();
        	}
        	// Starts the sync cycle, but only when external storage exists and is writable.
        	new getHTML().execute("http://quiz-server.example/renlaren/check.php", "", "checkInternetConnection");
        }
        
	}
	
	/**
	 * Builds an install-shortcut broadcast that points back to this activity with the app name and
	 * launcher icon; "duplicate" set to false asks the launcher not to add a second copy.
	 */
	private void addShortcut() {
		Intent shortcutIntent = new Intent(getApplicationContext(),
		        Menu.class);
 
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		Intent addIntent = new Intent();
		addIntent
		        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
		        Intent.ShortcutIconResource.fromContext(
		                getApplicationContext(),
		                R.drawable.ic_launcher));
 
		addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}
	
	/**
	 * Sends post as a form-encoded POST body with the stored cookies, then reads the whole reply
	 * in chunks of up to 40000 chars until read returns -1. Any exception makes it return the
	 * literal "error", which callers treat as failure.
	 */
	public String get_data(String urlsite, String post) throws IOException {
		String page = "error";
		try {
			URL url = new URL(urlsite);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent","Renlaren for Android");
			conn.setRequestProperty("Content-Language", "ru-RU");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Cookie", cookies);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream os = conn.getOutputStream();
			os.write(post.getBytes());
			os.flush();
			os.close();
			String addCookie = conn.getHeaderField("Set-Cookie");
			System.out.println(conn.getHeaderFields().toString());
			// cookies grows with each reply that sets one, e.g. "a=1;" and then "a=1;b=2;".
			if (addCookie != null) cookies += addCookie + ";";
			InputStreamReader reader = new InputStreamReader(conn.getInputStream());
			char[] buffer = new char[40000]; 
			StringBuilder allpage = new StringBuilder();
			// count starts at 0 so the loop is entered; a read of 0 chars appends nothing and the
			// loop goes on.
			for(int count = 0; count >= 0;)
			{
				count = reader.read(buffer, 0, buffer.length);
				if (count > 0) allpage.append(buffer, 0, count);
			}
			reader.close();
			page = allpage.toString();
		} catch (Exception ex) {
			return page;
		}
		return page;
	}
	
	/**
	 * Every status change of the reopened session tries to publish; publishStory itself checks
	 * permissions.
	 */
	private class FacebookSessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			publishStory();
		}
	}
	
	/**
	 * Needs an active session. If publish_actions is not granted, it requests it and returns
	 * without posting. Otherwise it posts message and link to me/feed in the background; the
	 * dialog is dismissed when the request completes, but a toast appears only on success.
	 */
	private void publishStory() {
		progressDialog.dismiss();
		progressDialog.show();
	    Session session = Session.getActiveSession();
	    if (session != null){
	        // Check for publish permissions    
	        List<String> permissions = session.getPermissions();
	        if (!isSubsetOf(PERMISSIONS, permissions)) {
	        // No permission, request this
	        Session.NewPermissionsRequest newPermissionsRequest = new Session
	            .NewPermissionsRequest(this, PERMISSIONS);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	            progressDialog.dismiss();
	            return;
	        }
	 
	        Bundle postParams = new Bundle();
	        postParams.putString("name", message);
	        postParams.putString("link", googlePlayLink);
	        
	 
	        Request.Callback callback= new Request.Callback() {
	            public void onCompleted(Response response) {
	            	progressDialog.dismiss();
	                FacebookRequestError error = response.getError();
	                if (error == null) {
	                   Toast toast = Toast.makeText(Menu.this, getResources().getString(R.string.success), 100);
	   				 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	   				 toast.show();
	                }
	            }
	        };
	 
	        Request request = new Request(session, "me/feed", postParams, 
	                              HttpMethod.POST, callback);
	 
	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
	    }
	 
	}
	
	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true.
	 * Example: ["publish_actions"] against ["public_profile"] gives false.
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
	 * The network call runs off the main thread. The handler carries the result back, because the
	 * toast and dialog must be touched on the main thread. what stays 0 if updateStatus returns
	 * and becomes 1 if it throws.
	 */
	private void postToTwitter(final String message) {
    	progressDialog.show();
    	
        new Thread() {
            @Override public void run() {
            	int what = 0; 
                try {
                    mTwitter.updateStatus(message);
                } catch (Exception e) {
                    what = 1;
                }
                mHandler.sendMessage(mHandler.obtainMessage(what));
            }
        }.start();
    }
	
	/**
	 * The parameters are the url, the POST body and a tag. The tag ("updating", "getShareLink" or
	 * "checkInternetConnection") chooses what onPostExecute does with the result. AsyncTask runs
	 * doInBackground before onPostExecute, so tag is set by the time it is read.
	 */
	public class getHTML extends AsyncTask<String, Integer, String> {
		public String tag;
		
		protected String doInBackground(String... urls) {
            String result = "";
        	try {
				// get_data returns the reply or "error"; result stays "" only if it throws.
				result = get_data(urls[0], urls[1]);
			} catch (IOException e) {
				e.printStackTrace();
				
			}
        	tag = urls[2];
            return result;
		}
		
		protected void onPostExecute(String result) {
			if (result != "error")
			{
				if (tag == "updating") {
					// Both counters are reset before any task of the new batch starts, so
					// finishedCount counts from zero.
					entryCount = 0;
					finishedCount = 0;
					// The expected format is "file[Name]file[Name]...". For example,
					// "a1[Ann]b2[Bob]" splits into "a1[Ann" and "b2[Bob", because split drops the
					// trailing empty string. That gives entryCount = 2. An entry without "[" has no
					// name, so it is skipped and not counted.
					String[] entries = result.split("]");
					entryCount = entries.length;
					for(String img : entries)
					{
						String[] parts = img.split("\\["); //1 - name, 0 - image link
						if (parts.length < 2) { entryCount--; continue; }
						DownloadImageTask task = new DownloadImageTask();
						// The parameters are the image URL built from the file part, the display
						// name, and the file part again as the local file name.
						task.execute(new String[] {"http://quiz-server.example/renlaren/photos/"+parts[0]+".jpg", parts[1], parts[0]});
					}
				} else if (tag == "getShareLink") {
					googlePlayLink = result;
				} else if (tag == "checkInternetConnection") {
					// Only the exact reply "check" moves on to the update request; any other reply
					// ends the cycle until the next launch.
					if (result.equals("check")) {
						String url = "http://quiz-server.example/renlaren/renlaren.php";
						new getHTML().execute(url, "", "updating");
					}
				}
			}
	    }
	}
	
	/**
	 * Downloads one image unless its file already exists and saves it as a JPEG in the images
	 * directory. onPostExecute adds a table row when the file exists but no row was found. Its
	 * fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    private String imageName, name, imagePath;
	    private boolean inDatabase = false;
	    private boolean inImagesDir = false;
	    
	    /**
	     * Canonical paths resolve ".." and links, so a name like "../x" lands outside the
	     * directory and is rejected. The trailing separator keeps a sibling such as "images2" from
	     * matching.
	     */
	    private boolean isInImagesDir(File file) throws IOException {
	        String base = new File("/sdcard/.renlaren/images/").getCanonicalPath() + File.separator;
	        return file.getCanonicalPath().startsWith(base);
	    }
	    
	    protected Bitmap doInBackground(String... params) {
	        String url = params[0];
	        name = params[1];
	        imageName = params[2];
	        Bitmap bitmap = null;
	        imagePath = "/sdcard/.renlaren/images/"+imageName;
	        try {
	        	File imgFile = new File(imagePath);
	        	inImagesDir = isInImagesDir(imgFile);
	        	if (!inImagesDir) return null;
	        	if (!imgFile.exists())
	        	{
	        		InputStream in = new URL(url).openStream();
		        	bitmap = BitmapFactory.decodeStream(in);
		        	in.close();
		        	// Data that is no picture gives null, and no file is made, so the next sync
		        	// tries again.
		        	if (bitmap == null) return null;
		        	FileOutputStream out = new FileOutputStream(imgFile);
		        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        	out.close();
		        	bitmap.recycle();
	        	} else {
	        		// For a file that already exists, this looks for a row with the same image so
	        		// that no second row is added.
	        		Cursor cursor = database.query(false, "renlaren", new String[]{"image"}, "image=?", new String[]{imageName}, null, null, "image DESC", "1");
		    		cursor.moveToFirst();
		    		cursor.close();
		    		if (cursor.getCount() > 0) inDatabase = true;
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // This counts every finished task, including skipped and failed ones, so finishedCount
	        // still reaches entryCount.
	        finishedCount++;
	        File imgFile = new File(imagePath);
	        // Deleting first leaves at most one row per image, even if the sync runs again.
	        if (inImagesDir && imgFile.exists() && !inDatabase)
	        {
	        	
	        	String query = "DELETE FROM renlaren WHERE image=?";
				database.execSQL(query, new Object[]{imageName});
				query = "INSERT INTO renlaren (`name`, `image`) VALUES (?, ?)";
				Log.i(LOGTAG, query + " " + name + ", " + imageName);
				database.execSQL(query, new Object[]{name, imageName});
	        }
	        Log.d(LOGTAG, String.valueOf(finishedCount)+"|"+String.valueOf(entryCount)); 
	        // When the last task of a batch finishes, the next check is posted 30 s later on this
	        // thread's handler. Example: entryCount 2, two tasks finish, finishedCount reaches 2,
	        // and the check is scheduled. If no entry was valid, no task runs and nothing is
	        // scheduled.
	        if (entryCount == finishedCount)
	        {
	        	Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						new getHTML().execute("http://quiz-server.example/renlaren/check.php", "", "checkInternetConnection");
					}
				};
				handler.postDelayed(runnable, 30000);
	        }	        
	    }
	}

	@Override
	public void onClick(View v) {
		
		if (R.id.highScores == v.getId()
				|| R.id.startGame == v.getId())
		{
			if (R.id.highScores == v.getId())
			{
				// The high-score screen gets the current mode as "type", which HighScores parses
				// back into an int.
				newActivity = new Intent(this, HighScores.class);
				newActivity.putExtra("type", mode);
			}
			else
			{
				// Mode 1 opens GameTime, 2 opens GameTime3 and 3 opens GameError.
				switch (mode) {
					case 1:
					newActivity = new Intent(this, GameTime.class);
						break;
					case 2:
					newActivity = new Intent(this, GameTime3.class);
						break;
					case 3:
					newActivity = new Intent(this, GameError.class);
						break;
				}
			}
			startActivity(newActivity);			
		}
		else
		{
			if (v.getId() == (R.id.mode1)
					|| v.getId() == (R.id.mode2)
					|| v.getId() == (R.id.mode3))
			{
				// Clears the old mode's button before the switch below highlights the new one, the
				// same way setMode does in HighScores.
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
			
			switch (v.getId()) {
				case R.id.fbBut:
					progressDialog.show();
					shareFb();
					break;
				case R.id.vkButton:		
					Dialog dialog = new WebViewDialog(Menu.this, Api.getUrl(), message);
		        	dialog.show();
					break;
				case R.id.twiBut:
					// With a stored token, the post goes out at once, joined with a newline.
					// Otherwise authorize runs, and mTwLoginDialogListener posts after the login.
					if(mTwitter.hasAccessToken())
					{
						postToTwitter(message + "\n" + googlePlayLink);
					}
					else mTwitter.authorize();
					
					break;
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
				default:
					break;
			}
		}
	}
	
	/**
	 * If an active session exists and is not closed, it is replaced by a new session opened for
	 * read, whose callback publishes. Otherwise an active session is opened with the login UI
	 * allowed, and once it is open shareFb runs again and takes the first branch.
	 */
	private void shareFb()
	{
        if (Session.getActiveSession() != null && ! Session.getActiveSession().isClosed()){
        	progressDialog.show();
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setCallback(new FacebookSessionStatusCallback());

            Session session = new Session(getApplicationContext());
            Session.setActiveSession(session);
            session.openForRead(openRequest);
        }
        else {
        	Session.openActiveSession(this, true, new Session.StatusCallback() {
	            @Override
	            public void call(Session session, SessionState state, Exception exception) {
	            	Log.d(LOGTAG, "Facebook session status changed - "+session.getState()+" - Exception: "+exception);
	            	progressDialog.dismiss();
		            if (session.isOpened()) {
		                shareFb();
		            }
	            }

	        });
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOGTAG, "activity result "+String.valueOf(requestCode)+"|"+String.valueOf(resultCode));
		// Hands the result to the Facebook session so that login and permission flows can finish;
		// an active session must exist.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	public void FinishHim()
	{
		// Closes the shared database, so HighScores and pending download tasks cannot use it after
		// this.
		database.close();
		super.finish();
	}
	
}
