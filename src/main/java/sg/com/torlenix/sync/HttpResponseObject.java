package sg.com.torlenix.sync;

/**
 * Result of one API call: the HTTP response code, the server's message and the parsed payload.
 * A response made on this side, not read from the server, carries code 999.
 */
public class HttpResponseObject {

	public static final int LOCAL_RESPONSE_CODE = 999;

	private int responseCode;
	private String message;
	private Object obj;

	public HttpResponseObject(String message, Object obj) {
		this(LOCAL_RESPONSE_CODE, message, obj);
	}

	public HttpResponseObject(int responseCode, String message, Object obj) {
		this.responseCode = responseCode;
		this.message = message;
		this.obj = obj;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getObj() {
		return obj;
	}
}
