/*
 * Loads every station with no parameters and passes them to a listener after dropping each station
 * whose type is "Testing". Non-200 responses and cancellation both go to the failure callback.
 */
package sg.com.torlenix.sync.asynctasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sg.com.torlenix.models.Station;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpAsyncTask;
import sg.com.torlenix.sync.HttpResponseObject;

public class GetStationsTask extends HttpAsyncTask {

	private OnTaskInteractionListener mListener;

	public GetStationsTask(OnTaskInteractionListener listener) {
		this.mListener = listener;
	}

	@Override
	protected HttpResponseObject doInBackground(String... params) {
		APIManager apiManager = new APIManager();

		HttpResponseObject httpResponseObject = apiManager.getStations();

		return httpResponseObject;
	}

	@Override
    protected void onPostExecute(HttpResponseObject httpResponseObject) {
		// send to caller
		if (httpResponseObject.getResponseCode() == 200) {
			/*
			 * Remove all Testing Stations
			 */
			List<Station> result = (ArrayList<Station>) httpResponseObject.getObj();
			// The iterator's own remove lets stations be dropped mid-loop without a
			// ConcurrentModificationException. The list is filtered in place, so the listener
			// receives the same list object.
			Iterator<Station> iterator = result.iterator();
			while (iterator.hasNext()) {
				Station station = iterator.next();
				// Every station needs a non-null type or this throws. For example, types Main,
				// Testing and Main leave two stations.
				if (station.getType().equals("Testing")) {
					iterator.remove();
				}
			}
			
			mListener.onGetStationListSuccess(result);	
		} else {
			mListener.onGetStationListFailed();
		} 
	}

	@Override
	protected void onCancelled() {
		mListener.onGetStationListFailed();
	}

	public interface OnTaskInteractionListener {
		void onGetStationListFailed();
		void onGetStationListSuccess(List<Station> stations);
	}

}
