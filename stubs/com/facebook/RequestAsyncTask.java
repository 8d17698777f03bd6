// Stand-in for the Facebook Android SDK 3's RequestAsyncTask: runs the Request stand-in in the
// background and calls its callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (request.callback != null) request.callback.onCompleted(response);
	}
}
