/*
 * Fetches a parcel list off the caller's thread and reports it to a listener. The state given at
 * construction picks the collected-parcels query or the regular parcels query, both starting from
 * fromTime. A 200 response delivers the list; any other code, or cancellation, triggers the
 * failure callback.
 */
package sg.com.torlenix.sync.asynctasks;

import java.util.ArrayList;
import java.util.List;

import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

public class GetParcelsTask extends HttpAsyncTask {

	private OnTaskInteractionListener mListener;
	private final String state;
	private final String fromTime;
	
	public GetParcelsTask(String fromTime, String state, OnTaskInteractionListener listener) {
		this.state = state;
		this.fromTime = fromTime;
		this.mListener = listener;
	}
	
	@Override
	protected HttpResponseObject doInBackground(String... params) {
		APIManager apiManager = new APIManager();

		HttpResponseObject httpResponseObject;
        // Only an exact "Collected" selects the collected query. "Uncollected" and every other
        // value use getParcels, and a null state throws here.
        if (state.equals("Collected")) {
            httpResponseObject = apiManager.getCollectedParcels(fromTime);
        } else if (state.equals("Uncollected")) {
            httpResponseObject = apiManager.getParcels(fromTime);
        } else {
            httpResponseObject = apiManager.getParcels(fromTime);
        }

		return httpResponseObject;
	}	

	@Override
    protected void onPostExecute(HttpResponseObject httpResponseObject) {
        // send to caller
        if (httpResponseObject.getResponseCode() == 200) {
            // On 200 the response object must hold an ArrayList of parcels, or this cast fails.
            List<TorlenixParcel> result = (ArrayList<TorlenixParcel>) httpResponseObject.getObj();
            mListener.onGetParcelListSuccess(result);   
        } else {
            mListener.onGetParcelListFailed();
        }
	}

	@Override
	protected void onCancelled() {
		// Cancellation reports the same failure as a non-200 response, so callers handle a single
		// error path.
		mListener.onGetParcelListFailed();
	}

	public interface OnTaskInteractionListener {
		void onGetParcelListFailed();
		void onGetParcelListSuccess(List<TorlenixParcel> parcels);
	}

}
