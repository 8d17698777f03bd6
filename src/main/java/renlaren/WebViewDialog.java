package renlaren;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalroro.renlaren.R;

import vk_api.Api;

/**
 * Shows VK's sign-in page. When VK sends the page to its redirect address with an access_token,
 * the message goes to the wall off the UI thread, then a success toast shows and the dialog closes.
 * A redirect without a token closes the dialog.
 */
public class WebViewDialog extends Dialog {
	private final String url, message;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.success), 100);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			dismiss();
		}
	};

	public WebViewDialog(Context context, String url, String message) {
		super(context);
		this.url = url;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String address, Bitmap favicon) {
				if (!address.startsWith(Api.REDIRECT_URL)) return;
				// The implicit flow puts the token in the fragment: #access_token=...&user_id=...
				String token = Uri.parse(address.replace('#', '?')).getQueryParameter("access_token");
				view.stopLoading();
				if (token == null) dismiss();
				else postToWall(token);
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	private void postToWall(final String token) {
		new Thread() {
			@Override
			public void run() {
				int what = 0;
				try {
					Api.wallPost(token, message);
				} catch (Exception e) {
					what = 1;
				}
				mHandler.sendEmptyMessage(what);
			}
		}.start();
	}
}
