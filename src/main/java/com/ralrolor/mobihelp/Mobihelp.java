package com.ralrolor.mobihelp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrolor.mobihelp.db.TicketDao;
import com.ralrolor.mobihelp.model.Note;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the help desk: the support user's details, the feedback dialog that opens a
 * ticket, and the conversations that list the tickets with the help desk's replies.
 */
public class Mobihelp {
	/**
	 * The help desk's base URL; the system property "mobihelp.server" points it elsewhere.
	 */
	public static final String DEFAULT_SERVER_URL = "https://helpdesk.example/";
	private static final String PREFERENCES_NAME = "mobihelp";
	private static final String KEY_USER_NAME = "user_full_name";
	private static final String KEY_USER_EMAIL = "user_email";
	private static final int SUBJECT_LENGTH = 40;

	public static String getServerUrl() {
		return System.getProperty("mobihelp.server", DEFAULT_SERVER_URL);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void setUserFullName(Context context, String fullName) {
		preferences(context).edit().putString(KEY_USER_NAME, fullName).apply();
	}

	public static void setUserEmail(Context context, String email) {
		preferences(context).edit().putString(KEY_USER_EMAIL, email).apply();
	}

	/**
	 * Asks for a message and sends it to the help desk, where it becomes a ticket stored here too.
	 */
	public static void showFeedback(final Context context) {
		final EditText messageView = new EditText(context);
		messageView.setHint("How can we help you?");
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Talk to us").setView(messageView)
				.setPositiveButton("Send", null).setNegativeButton("Cancel", null).create();
		dialog.show();
		// Set after show, so an empty message keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = messageView.getText().toString().trim();
				if (message.isEmpty()) {
					messageView.setError("Please write a message");
					return;
				}
				dialog.dismiss();
				new SendFeedbackTask(context, message).execute();
			}
		});
	}

	/**
	 * Pulls each stored ticket's status and notes from the help desk, then lists the tickets.
	 */
	public static void showConversations(Context context) {
		new SyncTicketsTask(context).execute();
	}

	private static void showTicketList(final Context context) {
		TicketDao dao = new TicketDao(context);
		Map unreadCounts = dao.getUnreadCountsByTicket();
		final List<String> ticketIds = new ArrayList<String>();
		List<String> items = new ArrayList<String>();
		Cursor tickets = dao.getTickets();
		while (tickets.moveToNext()) {
			String ticketId = tickets.getString(0);
			ticketIds.add(ticketId);
			Object unread = unreadCounts.get(ticketId);
			items.add(tickets.getString(1) + " [" + tickets.getString(3) + "]"
					+ (unread != null ? " (" + unread + " unread)" : ""));
		}
		tickets.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Conversations")
				.setNegativeButton("Close", null);
		if (items.isEmpty()) {
			builder.setMessage("No conversations yet");
		} else {
			builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showTicket(context, ticketIds.get(which));
				}
			});
		}
		builder.show();
	}

	/**
	 * Shows the ticket's description and notes, oldest first, and marks its notes read.
	 */
	private static void showTicket(Context context, String ticketId) {
		TicketDao dao = new TicketDao(context);
		JSONObject ticket = dao.getTicket(ticketId);
		Cursor notesCursor = dao.getNotesForTicket(ticketId);
		List notes = TicketDao.cursorToNotes(notesCursor);
		notesCursor.close();

		StringBuilder text = new StringBuilder(ticket.optString("description"));
		for (Object item : notes) {
			Note note = (Note) item;
			text.append("\n\n").append(note.isIncoming() ? "You" : "Support").append(" (")
					.append(note.getCreatedAt()).append("):\n").append(note.getBody());
		}
		dao.markNotesRead(ticketId);
		new AlertDialog.Builder(context).setTitle(ticket.optString("subject")).setMessage(text.toString())
				.setPositiveButton("OK", null).show();
	}

	/**
	 * One request to the help desk; a form body makes it a POST. Returns the JSON answer.
	 */
	static JSONObject request(String path, String formBody) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("Accept", "application/json");
		try {
			if (formBody != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(formBody.getBytes("UTF-8"));
				os.close();
			}
			if (conn.getResponseCode() >= 400) {
				throw new IOException("Help desk answered " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static String formParameter(String name, String value) throws IOException {
		return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
	}

	private static class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private final String message;

		SendFeedbackTask(Context context, String message) {
			this.context = context;
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences user = preferences(context);
			String subject = message.length() > SUBJECT_LENGTH ? message.substring(0, SUBJECT_LENGTH) : message;
			try {
				JSONObject answer = request("helpdesk/tickets.json",
						formParameter("name", user.getString(KEY_USER_NAME, "")) + "&"
								+ formParameter("email", user.getString(KEY_USER_EMAIL, "")) + "&"
								+ formParameter("subject", subject) + "&"
								+ formParameter("description", message));
				return new TicketDao(context).saveTicket(answer.getJSONObject("helpdesk_ticket")) == 0;
			} catch (Exception e) {
				Log.e("MOBIHELP", "Could not send feedback", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			Toast.makeText(context, sent ? "Your message has been sent" : "Your message could not be sent",
					Toast.LENGTH_LONG).show();
		}
	}

	private static class SyncTicketsTask extends AsyncTask<Void, Void, Void> {
		private final Context context;

		SyncTicketsTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			TicketDao dao = new TicketDao(context);
			for (Object ticketId : dao.getTicketIds()) {
				try {
					JSONObject ticket = request("helpdesk/tickets/" + ticketId + ".json", null)
							.getJSONObject("helpdesk_ticket");
					dao.updateTicket(ticket);
					dao.saveNotes(ticket.getJSONArray("notes"), (String) ticketId);
				} catch (Exception e) {
					// Offline or unknown to the help desk: the stored copy is shown.
					Log.e("MOBIHELP", "Could not refresh ticket " + ticketId, e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showTicketList(context);
		}
	}
}
