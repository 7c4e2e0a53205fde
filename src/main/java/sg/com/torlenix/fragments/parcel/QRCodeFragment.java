/*
 * Shows a QR code image downloaded from the API and reports the Done button to the host activity.
 * The download starts when the view is created and again from the refresh menu item. It runs in a
 * private AsyncTask that fetches and decodes the image off the main thread, then sets it on the
 * ImageView and hides the spinner on the main thread. mDownloadImageTask acts as an in-flight
 * flag, so only one download runs at a time.
 */
package sg.com.torlenix.fragments.parcel;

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
import sg.com.torlenix.sync.APIManager;

public class QRCodeFragment extends NavDetailsFragment
{

    // UI
    ImageView mvQRcode;
    /**
     * Assigned in onAttach and cleared in onDetach, so a Done press while detached does nothing.
     */
    private OnFragmentInteractionListener mListener;

    // AsyncTask for downloading QR Code
    private DownloadImageTask mDownloadImageTask = null;

    public QRCodeFragment() {
        // Empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_qrcode, container, false);
        setupView(inflatedView);
        setupOnClickListeners(inflatedView);

        // The download is started here, after setupView, because the task needs the assigned
        // ImageView and spinner.
        attemptQRDownload(mvQRcode);
        return inflatedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host activity cannot receive the Done callback.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /* Custom override methods */
    @Override
    public String getFragmentTitle()
	{
		return "QR Code";
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh runs the same guarded download used at view creation.
                attemptQRDownload(mvQRcode);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void attemptQRDownload(ImageView vImage) {
        // The call is ignored while a download is running; without a connection, a toast is shown
        // and no spinner starts.
        if ( mDownloadImageTask == null )
        {
            boolean cancel = false;
            if (!cancel) {
                if (SessionManager.getInstance().hasActiveInternetConnection()) {
                    showProgress(true);
                    // The task holds the target ImageView, so the bitmap can be set from
                    // onPostExecute.
                    mDownloadImageTask = new DownloadImageTask(vImage);
                    mDownloadImageTask.execute();
                } else {
                    Toast.makeText(MyApplication.getAppContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /* Done button has been pressed */
    private void onDoneButtonPressed(){
        if (mListener != null){
            // Forwards the press to the host activity only while attached.
            mListener.onQRDoneButtonClicked();
        }
    }

	private void setupView(View inflatedView) {

        // Initiate Variables -----------------------------------------------------------------------------------------
        mvQRcode = (ImageView) inflatedView.findViewById(R.id.qr_image);
        // The spinner is tied to the QR ImageView itself, and showProgress toggles the same view.
        UIHelper.initLoadingProgressSpinner(mvQRcode,getActivity());
	}


    private void setupOnClickListeners(View inflatedView) {
        // run our code when the "Done" button is clicked
        Button doneButton = (Button) inflatedView.findViewById(R.id.button_QR_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                onDoneButtonPressed();
            }
        });
    }

    // Public interface to be implemented to allow attaching activity to handle QR-Done interactions
    public interface OnFragmentInteractionListener {
        void onQRDoneButtonClicked();
    }

    // Progress dialog
    private void showProgress(final boolean show)
    {
        UIHelper.showProgress(show, mvQRcode);
    }

    // AsyncTask to Display QR Code Image
    private class DownloadImageTask extends AsyncTask<String,Void,Bitmap>
    {
        /**
         * The view that receives the decoded bitmap on the main thread.
         */
        private ImageView bmImage;

        public DownloadImageTask(ImageView bmImage)
        {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {


            // The URL is built from the API base URL plus the fixed path, and the urls varargs are
            // unused since execute() passes no arguments.
            String urldisplay = new APIManager().getUrl();
            urldisplay += "getQRCode";
            Bitmap qrCodeBitmap = null;

            boolean requiresDisconnection = false;
			HttpURLConnection conn = null;
			InputStream is = null;

			try
			{
				URL url = new URL(urldisplay);
				conn = (HttpURLConnection) url.openConnection();
				// Read timeout 10 s and connect timeout 15 s; either one ends up in the outer
				// catch, and the task returns null.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setRequestProperty("Accept", "image/*");
				// Starts the query
				conn.connect();
				// Blocks until the server replies; the body is then read from the input stream
				// whatever the returned code.
				conn.getResponseCode();

                try
                {
                    is = conn.getInputStream();
                    // From here on, finally closes the stream and disconnects.
                    requiresDisconnection = true;
                    // Decoding an unreadable body gives a null bitmap rather than an exception.
                    qrCodeBitmap = BitmapFactory.decodeStream(is);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }

                // The finally block still runs after this return, closing the stream and
                // connection.
                return qrCodeBitmap;

			}catch(Exception e)
			{
				e.printStackTrace();

			}finally
			{
				// Cleanup runs only once the input stream has been obtained, because the stream is
				// dereferenced without a null check.
				if(requiresDisconnection){
					try
					{
						is.close();
						if(conn != null)
					    	conn.disconnect();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
                }
            }
            return qrCodeBitmap;
        }



        @Override
        protected void onPostExecute(Bitmap result) {
            // Set the bitmap into ImageView

            // scale up the QR if it's too small
            if (result != null){
                // Images wider than 300 px are copied at the same size, and smaller ones are
                // tripled, so a 100×100 code becomes 300×300. On a null result the old image
                // stays. In every case the spinner is hidden and the task field cleared so another
                // download can start.
                if (result.getWidth() > 300)
                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(
                        result, result.getWidth(),result.getHeight(), true));
                else
                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(
                            result, result.getWidth() * 3, result.getHeight() * 3, true));


            }

            // turn off loader
            showProgress(false);

            // reset task
            mDownloadImageTask = null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Clearing the field lets refresh start a new download after cancellation.
            mDownloadImageTask = null;
        }
    }

}
