package sg.com.torlenix.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrolor.mobihelp.Mobihelp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;

import sg.com.torlenix.helpers.MyApplication;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.models.Customer;

/**
 * Blocking HTTP client for the customer API. Calls run on the calling thread, and get, post and
 * multiPost never return null: any failure becomes a response carrying CANNOT_CONTACT_SERVER.
 */
public class APIManager {

	private static final int REQUEST_GET 			= 0;
	private static final int REQUEST_POST 			= 1;
	private static final int REQUEST_POST_MULTIPART = 2;

	// Fields
	public static final String CANNOT_CONTACT_SERVER = "Something went wrong, please refresh or try again";

	/**
	 * Read timeout 10 s, connect timeout 15 s, applied to every connection opened here.
	 */
	private static final int DEFAULT_READ_TIMEOUT 		= 10000; // Milliseconds
    private static final int DEFAULT_CONNECT_TIMEOUT 	= 15000;
    public static final String DEFAULT_CHARSET 			= "UTF-8";
    public static final String DEFAULT_BASE_URL         = "https://lockerhub.example/";
    public static final String DEFAULT_CUSTOMER_API_ENDPOINT = "customer-api/";

    private String url;
    /**
     * Guards against recursive retries. It is cleared while a re-login and retry run, so the login
     * call and the retried request cannot trigger another retry.
     */
    private boolean redoRequest;

    public APIManager() {
    	this(serverUrl(DEFAULT_BASE_URL) + DEFAULT_CUSTOMER_API_ENDPOINT);
    	redoRequest = true;
    }

    public APIManager(String url) {
    	this.url = url;
    	redoRequest = true;
    }

    /**
     * The server setting: the system property "torlenix.server" (e.g. "http://127.0.0.1:8080/"),
     * when set, takes the place of the fixed host at the start of the URL; the path stays.
     */
    public static String serverUrl(String fixedUrl) {
    	String server = System.getProperty("torlenix.server");
    	return server == null ? fixedUrl : fixedUrl.replaceFirst("^https?://[^/]+/", server);
    }

    public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    /**
     * Authentication APIs
     */

    /**
     * API to log user in
     */
	public HttpResponseObject login(String email, String password) {
		// Set up URL
		String urlString = url + "login";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));

		// Only a successful response is parsed with the "customer" deserializer; error bodies use
		// "default".
		HttpResponseObject resp = post(urlString, params, "customer");
		Customer customer = (Customer) resp.getObj();
		// Support user details are set only when a customer object came back.
		if (customer != null) {
			Mobihelp.setUserFullName(MyApplication.getAppContext(), customer.getName());
			Mobihelp.setUserEmail(MyApplication.getAppContext(), customer.getEmail());
		}
		return resp;
	}

    /**
     * API to log user out
     */
	public HttpResponseObject logout() {
		// Set up URL
		String urlString = url +"logout";

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		return get(urlString, params, "default");
	}

	/**
     * API to register user
     */
	public HttpResponseObject register(String name, String email, String password) {
		// Set up URL
		String urlString = url +"register";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));

		return post(urlString, params, "register");
	}

    /**
     * API to reset password
     */
	public HttpResponseObject resetPassword(String email) {
		// Set up URL
		String urlString = url +"resetPassword";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));

		return post(urlString, params, "default");
	}


	/**
	 * Verification APIs
	 */

	/**
     * API to send a verification PIN to user
     */
	public HttpResponseObject sendVerificationPin(String globalID, String phone) {
		// Set up URL
		String urlString = url +"changePhone";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", globalID));
		params.add(new BasicNameValuePair("phone", phone));

		// Posts to the same "changePhone" endpoint as changePhone, but also sends the id.
		return post(urlString, params, "send_verification");
	}

	/**
     * API called to verify phone number
     */
	public HttpResponseObject verifyPhone(String globalID, String phone, String verificationCode) {
		// Set up URL
		String urlString = url +"verifyPhone";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", globalID));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("code", verificationCode));

		return post(urlString, params, "verify");
	}

	/**
     * API to save user's collection code
     */
	public HttpResponseObject setCollectionCode(String globalID, String collectionCode) {
		// Set up URL
		String urlString = url +"setCollectionCode";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", globalID));
		params.add(new BasicNameValuePair("collectionCode", collectionCode));

		return post(urlString, params, "default");
	}


    /**
     * Parcel APIs
     */

    /**
     * API to get user's parcels
     */
	public HttpResponseObject getParcels(String fromTime) {
		// Set up URL
		String urlString = url + "getUncollectedParcels";

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fromTime", fromTime));

		return get(urlString, params, "parcels");
	}

	/**
     * API to get user's collected parcels
     */
	public HttpResponseObject getCollectedParcels(String fromTime) {
		// Set up URL
		String urlString = serverUrl("https://lockerhub.example/v1/user/parcels");

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fromTime", fromTime));
		// Commas here reach the server unencoded because urlEncodeParameters passes "status"
		// through raw.
		params.add(new BasicNameValuePair("status", "collected,returning,returned"));

		return get(urlString, params, "parcels");
	}

    /**
     * API to get parcel storage rates
     */
	public HttpResponseObject getStorageRates() {
		// Set up URL
		String urlString = url + "getParcelStorageRates";

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		return get(urlString, params, "rates");
	}

    /**
     * API to attempt to extend parcel storage
     */
	public HttpResponseObject attemptExtendParcelStorage(int parcelID, int days, int creditsCents) {
		// Set up URL
		String urlString = url + "attemptExtendParcelStorage";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ids", String.valueOf(parcelID)));
		params.add(new BasicNameValuePair("days", String.valueOf(days)));
		params.add(new BasicNameValuePair("credits", String.valueOf(creditsCents * 100)));

		return post(urlString, params, "payment");
	}


	/**
	 * Customer APIs
	 */

    /**
     * API to retrieve customer information
     */
	public HttpResponseObject getCustomerInfo() {
		// Set up URL
		String urlString = url + "getSessionCustomer";

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		return get(urlString, params, "customer");
	}

	/**
     * API to upload signature bitmap to server
     */
	public HttpResponseObject uploadsSignature(String globalId,
			Bitmap signatureImage) {
		// Set up URL
		String urlString = url + "uploadSignature";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", globalId));

		return bitmapPost(urlString, params, signatureImage, "default");
	}

    /**
     * API to edit the user's name
     */
	public HttpResponseObject changeName(String name) {
		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Name and password changes share editProfile; changePassword also sends the name.
		params.add(new BasicNameValuePair("name", name));
		return editProfile(params);
	}

    /**
     * API to edit the user's email
     */
	public HttpResponseObject changeEmail(String email) {
		// Set up URL
		String urlString = url + "changeEmail";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));

		return post(urlString, params, "customer");
	}

	/**
     * API to change the user's phone number
     */
	public HttpResponseObject changePhone(String phone) {
		// Set up URL
		String urlString = url + "changePhone";

		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));

		return post(urlString, params, "default");
	}

	/**
     * API to edit the user's password
     */
	public HttpResponseObject changePassword(String password, String name) {
		// Set up POST data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("password", password));

		return editProfile(params);
	}

    /**
     * API to edit user's name or password
     */
	private HttpResponseObject editProfile(List<NameValuePair> params) {
		// Set up URL
		String urlString = url + "editProfile";

		return post(urlString, params, "customer");
	}

    /**
     * API to get all available stations
     */
	public HttpResponseObject getStations() {
		// Set up URL
		String urlString = serverUrl("https://lockerhub.example/integration-api/getStations");

		// Set up GET data
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("offset", "0"));
		params.add(new BasicNameValuePair("count", "0"));
		return get(urlString, params, "stations");
	}


    /**
     * HTTP GET Request
     */
	private HttpResponseObject get(String urlString, List<NameValuePair> getParams, String deserializeFrom) {
		HttpResponseObject hro = null;
		HttpURLConnection conn = null;
		InputStream is = null;

		// Perform GET request
		try {
			// String to URL
			URL url = new URL(urlString + "?" + urlEncodeParameters(getParams));

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept","application/json");

			// Start the query
			conn.connect();
			int responseCode = conn.getResponseCode();

			GsonBuilder gsonBuilder = new GsonBuilder();
			// Bodies from 4xx/5xx responses are parsed with the "default" deserializer, never as
			// the requested type. The raw code is still recorded below.
			if (responseCode >= 400) {
				// Deal with error input
				is = conn.getErrorStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer("default")); // Don't deserialize error
			}
			else {
				// Deal with success input
				is = conn.getInputStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer(deserializeFrom));
			}

			Gson gson = gsonBuilder.serializeNulls().create();
			try {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				// Gson returns null for an empty body. The next line then throws, and the outer
				// catch maps that to CANNOT_CONTACT_SERVER.
				hro = gson.fromJson(isr, HttpResponseObject.class);
				hro.setResponseCode(responseCode); // Set raw http response code
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}

		}

		// Handle exceptions and cleanup
	    catch (Exception e) {
	        e.printStackTrace();
	        hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	        if (conn != null)
	        	conn.disconnect();
	    }

		// Reported null hro force a server error
		if (hro == null) {
			hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
		}
		else {
			// Check if there was a problem with session and attempt re-authentication if needed
			hro = redoRequestIfNeeded(hro, getParams, REQUEST_GET, urlString, null, deserializeFrom);
			return hro;
		}

		return hro;
	}

    /**
     * HTTP POST Request
     */
	public HttpResponseObject post(String urlString, List<NameValuePair> postParams, String deserializeFrom) {
		HttpResponseObject hro = null;
		HttpURLConnection conn = null;
		InputStream is = null;

		// Perform POST request
		try {
			// String to URL
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept","application/json");

			// Send POST body parameters
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// Form body uses the same encoding as GET query strings, including the raw "status"
			// rule.
			writer.write(urlEncodeParameters(postParams));
			writer.flush();
			writer.close();
			os.close();

			// Start the query
			conn.connect();
			int responseCode = conn.getResponseCode();

			GsonBuilder gsonBuilder = new GsonBuilder();
			if (responseCode >= 400) {
				// Deal with error input
				is = conn.getErrorStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer("default")); // Don't deserialize error
			}
			else {
				// Deal with success input
				is = conn.getInputStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer(deserializeFrom));
			}

			Gson gson = gsonBuilder.serializeNulls().create();
			try {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				hro = gson.fromJson(isr, HttpResponseObject.class);
				hro.setResponseCode(responseCode); // Set raw http response code
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}

		}

		// Handle exceptions and cleanup
	    catch (Exception e) {
	        e.printStackTrace();
	        hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	        if (conn != null)
	        	conn.disconnect();
	    }

		// Reported null hro force a server error
		if (hro == null) {
			hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
		}
		else {
			// Check if there was a problem with session and attempt re-authentication if needed
			hro = redoRequestIfNeeded(hro, postParams, REQUEST_POST, urlString, null, deserializeFrom);
			return hro;
		}

		return hro;
	}

	/**
     * HTTP POST Request - Post bitmap wrapper
     */
	private HttpResponseObject bitmapPost(String urlString, List<NameValuePair> postParams,
			Bitmap bitmap, String deserializeFrom) {
		// The upload is always named signature.png in the "file" part, whatever the caller's URL.
		String filename = "signature.png";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* 0 -100 compression ignored with png */, bos);
		byte[] data = bos.toByteArray();

		ContentBody cbFile = new ByteArrayBody(data, filename);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addPart("file", cbFile);

		for (NameValuePair kvp : postParams) {
			try {
				// Text fields are URL-encoded even inside the multipart body, e.g. "a b" is sent
				// as "a+b".
				builder.addTextBody(URLEncoder.encode(kvp.getName(), DEFAULT_CHARSET), URLEncoder.encode(kvp.getValue(), DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpEntity entity = builder.build();
		// The built entity is reused as-is if redoRequestIfNeeded retries the upload.
		return multiPost(urlString, entity, deserializeFrom);
	}

	/**
     * HTTP POST Request - Post with a multipart body option
     */
	private HttpResponseObject multiPost(String urlString, HttpEntity reqEntity, String deserializeFrom) {
		HttpResponseObject hro = null;
		HttpURLConnection conn = null;
		InputStream is = null;

		// Perform POST request
		try {
			// String to URL
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Accept","application/json");

			conn.setRequestProperty("Connection", "Keep-Alive");
			// Length and type come from the entity so the declared size and multipart boundary
			// match the bytes written.
			conn.addRequestProperty("Content-length", "" + reqEntity.getContentLength());
			// The entity's Content-Type carries the multipart boundary; a form-urlencoded type is
			// never set here.
			conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

			// Send POST body parameters
			OutputStream os = conn.getOutputStream();
			reqEntity.writeTo(os);
			os.close();

			// Start the query
			conn.connect();
			int responseCode = conn.getResponseCode();

			GsonBuilder gsonBuilder = new GsonBuilder();
			if (responseCode >= 400) {
				// Deal with error input
				is = conn.getErrorStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer("default")); // Don't deserialize error
			}
			else {
				// Deal with success input
				is = conn.getInputStream();
				gsonBuilder.registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer(deserializeFrom));
			}

			Gson gson = gsonBuilder.create();
			try {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				hro = gson.fromJson(isr, HttpResponseObject.class);
				hro.setResponseCode(responseCode); // Set raw http response code
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}

		}

		// Handle exceptions and cleanup
	    catch (Exception e) {
	        e.printStackTrace();
	        hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	        if (conn != null)
	        	conn.disconnect();
	    }

		// Reported null hro force a server error
		if (hro == null) {
			hro = new HttpResponseObject(CANNOT_CONTACT_SERVER, null); // Something went wrong, please refresh
		}
		else {
			// Check if there was a problem with session and attempt re-authentication if needed
			hro = redoRequestIfNeeded(hro, null, REQUEST_POST_MULTIPART, urlString, reqEntity, deserializeFrom);
			return hro;
		}

		return hro;
	}

	/**
     * General check and redo request if necessary
     */
	private HttpResponseObject redoRequestIfNeeded(HttpResponseObject hro, List<NameValuePair> postParams,
			int requestType, String urlString, HttpEntity reqEntity, String deserializeFrom) {

		// Stays null only if requestType matches none of the three request constants.
		HttpResponseObject retriedResponse = null;

		// Check if there was a problem with session and attempt re-authentication if needed
		if (redoRequest) {
			if (hro.getMessage() != null) {
				// A response made on this side never triggers re-login, whatever the message.
				if (hro.getResponseCode() != HttpResponseObject.LOCAL_RESPONSE_CODE) {
					// A retry happens when the server reports no session customer or returns HTTP
					// 401.
					if (hro.getMessage().equals("No session customer.") || (hro.getResponseCode() == 401)) {
						// Cleared before login so that login's own post, and the retried request,
						// skip this block.
						redoRequest = false;
						switch(requestType) {
							case APIManager.REQUEST_GET:
								// The login result is ignored. The request is retried even if
								// login failed, and the retry's response is what the caller gets.
								login(SessionManager.getInstance().getUsername(), SessionManager.getInstance().getPassword());
								retriedResponse = get(urlString, postParams, deserializeFrom);
								break;
							case APIManager.REQUEST_POST:
								login(SessionManager.getInstance().getUsername(), SessionManager.getInstance().getPassword());
								retriedResponse = post(urlString, postParams, deserializeFrom);
								break;
							case APIManager.REQUEST_POST_MULTIPART:
								login(SessionManager.getInstance().getUsername(), SessionManager.getInstance().getPassword());
								retriedResponse = multiPost(urlString, reqEntity, deserializeFrom);
								break;
							default:
								break;
						}
						// Restored after one retry, so each top-level request gets at most one
						// re-login.
						redoRequest = true;
						return retriedResponse;
					}
				}
			}
		}
		// Responses without a message, or any response while a retry is in progress, pass through
		// unchanged.
		return hro;
	}



	// Helper method to deal with properly encoded parameters
	public static String urlEncodeParameters(List<NameValuePair> params) throws UnsupportedEncodingException {

		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), DEFAULT_CHARSET));
			result.append("=");
			// Commas in "status" values must stay literal, so that value is appended without
			// encoding; names are still encoded.
			if (pair.getName().equals("status")) {
				// Special case - allow comma in status
				result.append(pair.getValue());
			}
			else {
				result.append(URLEncoder.encode(pair.getValue(), DEFAULT_CHARSET));
			}
		}

		return result.toString();
	}

	// Helper method to convert InputStream to String
	public String convertInputStreamToString(InputStream is) throws IOException, UnsupportedEncodingException {
		String result = "";

		if (is != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();
			result = response.toString();
		}
		else {
			// A null stream yields this fixed text instead of an exception or an empty string.
			result = "inputstream empty";
		}
		return result;
	}

	// Helper method to convert Inputstream to bitmap
	public Bitmap convertInputStreamToBitmap(InputStream is) throws IOException, UnsupportedEncodingException {
		// BitmapFactory returns null when the stream cannot be decoded.
		return BitmapFactory.decodeStream(is);
	}

}
