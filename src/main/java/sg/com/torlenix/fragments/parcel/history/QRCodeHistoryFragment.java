/*
 * Shows a parcel's QR code by downloading it as an image into an ImageView, and hands the Done
 * button press to the host activity. newInstance stores the parcel. onCreateView reads it back,
 * finds the image view, wires the button and starts the download, and the refresh menu item
 * repeats that download. The private DownloadImageTask builds the request URL from
 * APIManager.serverUrl and the parcel's global ID, then fetches and decodes the image off the UI
 * thread. Its onPostExecute sets a scaled bitmap, hides the spinner and clears mDownloadImageTask,
 * which lets another download start.
 */
package sg.com.torlenix.fragments.parcel.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sg.com.torlenix.R;
import sg.com.torlenix.fragments.NavDetailsFragment;
import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.helpers.UIHelper;
import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.sync.APIManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link QRCodeHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QRCodeHistoryFragment extends NavDetailsFragment {

    // the fragment initialization parameters
    public static final String PARCEL_KEY = "parcel";

    /**
     * Read from the arguments in onCreateView. attemptQRDownload needs it non-null to build the
     * parcel ID.
     */
    TorlenixParcel mTorlenixParcel;

    private OnFragmentInteractionListener mListener;

    /**
     * The download target and the view that carries the loading spinner.
     */
    ImageView mvQRcode;

    /**
     * Non-null only while a download runs. onPostExecute and onCancelled set it back to null,
     * which re-enables attemptQRDownload.
     */
    private DownloadImageTask mDownloadImageTask = null;


    public QRCodeHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment QRCodeHistoryFragment.
     */
    public static QRCodeHistoryFragment newInstance(TorlenixParcel parcel) {
        QRCodeHistoryFragment myFragment = new QRCodeHistoryFragment();

        Bundle args = new Bundle();
        args.putParcelable(PARCEL_KEY, parcel);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_history_qr, container, false);
        // Requires creation through newInstance; otherwise getArguments returns null and this line
        // throws.
        mTorlenixParcel = getArguments().getParcelable(PARCEL_KEY);

        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        // Attempt to download QR code from backend
        attemptQRDownload(mvQRcode);

        return inflatedView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; if it doesn't, the cast failure is
            // rethrown with a message naming the activity.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the fragment's title
     */
    public String getFragmentTitle() {
        return "QR Code (Returns)";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh reuses the same guard, so it is ignored while a download is still
                // running.
                attemptQRDownload(mvQRcode);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts at most one download at a time. Without a connection it only shows a toast, leaving
     * the previous image and no task running.
     */
    private void attemptQRDownload(ImageView vImage) {
        // Check if there is already an existing download task
        if(mDownloadImageTask != null) {
            return;
        }

        boolean cancel = false;

        if (cancel) {
        } else {
            // Check for an active internet connection
            if(SessionManager.getInstance().hasActiveInternetConnection()) {
                // Show a progress spinner
                showProgress(true);

                // The global ID is passed as text, for example 42 becomes "42". That gives the
                // request path v1/user/parcels/42/qrcode on the base from APIManager.serverUrl.
                mDownloadImageTask = new QRCodeHistoryFragment.DownloadImageTask(vImage, String.valueOf(mTorlenixParcel.getGlobalID()));
                mDownloadImageTask.execute();
            }
            else{
                Toast.makeText(MyApplication.getAppContext(),"No Internet Connection",Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onDoneButtonPressed() {
        if(mListener != null) {
            // Ignored if the fragment is already detached.
            mListener.onHistoryQRDoneButtonClicked();
        }
    }

    private void setupView(View inflatedView) {
        mvQRcode = (ImageView) inflatedView.findViewById(R.id.qr_image);
        // The spinner attaches to the QR image view, the same view that showProgress toggles.
        UIHelper.initLoadingProgressSpinner(mvQRcode, getActivity());
    }

    private void setupOnClickListeners(View inflatedView) {
        Button doneButton = (Button) inflatedView.findViewById(R.id.button_history_QR_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneButtonPressed();
            }
        });
    }

    private void showProgress(boolean show){
        UIHelper.showProgress(show, mvQRcode);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onHistoryQRDoneButtonClicked();
    }

    /**
     * Holds the target view and parcel ID from its constructor. It is executed with no parameters,
     * so the urls argument of doInBackground is not used.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView bmImage;
        private String parcelID;

        public DownloadImageTask(ImageView bmImage, String parcelID) {
            this.bmImage = bmImage;
            this.parcelID = parcelID;
        }

        /**
         * Returns the decoded bitmap. If any step fails it returns null, and the exception is only
         * printed.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap qrCodeBitmap = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            // Becomes true only once the response stream is obtained. The finally block uses it to
            // decide whether to close and disconnect.
            boolean requiresDisconnection = false;

            String urldisplay = APIManager.serverUrl("https://api.example/");

            urldisplay+= "v1/user/parcels/";

            urldisplay+=parcelID + "/qrcode";

            try {
                URL url = new URL(urldisplay);

                conn = (HttpURLConnection) url.openConnection();

                // The read timeout is 10 seconds and the connect timeout 15 seconds; exceeding
                // either lands in the outer catch, which returns null.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");

                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
                conn.setRequestProperty("Accept",
                        "image/*");

                // Starts the query
                conn.connect();
                // Reading the response code waits for the server's reply; the value itself is not
                // kept.
                conn.getResponseCode();

                // Decode the response stream into a bitmap
                try {
                    // For an error status getInputStream throws; the exception is logged and
                    // qrCodeBitmap stays null.
                    is = conn.getInputStream();
                    // From here on, finally closes the stream and disconnects.
                    requiresDisconnection = true;
                    qrCodeBitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close InputStream & HTTP connection
                try {
                    // Runs only when getInputStream succeeded, so is is known to be non-null here.
                    if (requiresDisconnection) {
                        is.close();
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return qrCodeBitmap;
        }

        /**
         * Runs on the UI thread. A null result leaves the current image unchanged. A bitmap wider
         * than 300 px is set at its own size, and a narrower one is enlarged threefold, so a
         * 100×100 code becomes 300×300.
         */
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                if (result.getWidth() > 300) {
                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, result.getWidth(),result.getHeight(), true));
                } else {
                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, result.getWidth() * 3,result.getHeight() * 3, true));
                }
            }

            // Hide progress spinner
            showProgress(false);
            // Cleared after the spinner is hidden, so a following refresh can start a new
            // download.
            mDownloadImageTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancellation onPostExecute does not run, so the task is cleared here instead,
            // letting later downloads start.
            mDownloadImageTask = null;
        }
    }

}
