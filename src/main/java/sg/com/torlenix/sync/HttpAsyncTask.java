/*
 * Abstract AsyncTask base whose default hooks do nothing: background work yields null, and
 * progress and completion are ignored.
 */
package sg.com.torlenix.sync;

import android.os.AsyncTask;

public abstract class HttpAsyncTask extends
		AsyncTask<String, Integer, HttpResponseObject> {

	@Override
	protected HttpResponseObject doInBackground(String... urls) {
		// Without an override, onPostExecute receives null.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(HttpResponseObject result) {
	}
}
