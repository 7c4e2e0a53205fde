/*
 * Mirrors support tickets and their notes in local SQLite tables and serves them to the UI. Server
 * JSON enters through saveTicket, updateTicket and saveNotes, while locally written notes go
 * through saveNote. setNoteRetry and getPendingRetryNotes flag notes and select them for
 * resending. After notes are written, a ticket's updated_at is reset to its newest note's
 * created_at, and getTickets sorts on that value. Boolean note flags are stored as 0/1 integers
 * and read back as true only when 1.
 */
package com.ralrolor.mobihelp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.util.AttachmentUtils;
import com.ralrolor.mobihelp.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketDao extends BaseDao {
	public static final Uri TICKETS_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/tickets");
	public static final Uri NOTES_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/notes");
	/**
	 * The order matters: cursorToNotes reads these columns by index, so reordering them changes
	 * which field each value lands in.
	 */
	public static final String[] NOTE_COLUMNS = { "_id", "note_id", "created_at", "body", "incoming",
			"unread", "pending", "source", "retry", "ticket_id", "attachment_file_path"};
	
	private Context appContext;

	public TicketDao(Context context) {
		super(context);
		appContext = context.getApplicationContext();
	}

	/**
	 * Maps each remaining row by fixed position in NOTE_COLUMNS; for example, index 9 is ticket_id
	 * and index 10 is attachment_file_path. Iteration starts from the cursor's current position,
	 * and the cursor is not closed here. A null or closed cursor yields an empty list.
	 */
	public static List cursorToNotes(Cursor notesCursor) {
		List notes = new ArrayList();

		if ((notesCursor != null) && (!notesCursor.isClosed())) {
			while (notesCursor.moveToNext()) {
				Note note = new Note();
				note.setId(notesCursor.getString(0));
				note.setNoteId(notesCursor.getString(1));
				note.setTicketId(notesCursor.getString(9));
				note.setBody(notesCursor.getString(3));
				note.setCreatedAt(notesCursor.getString(2));
				note.setIncoming(notesCursor.getInt(4) == 1);
				note.setPending(notesCursor.getInt(6) == 1);
				note.setUnread(notesCursor.getInt(5) == 1);
				note.setSource(notesCursor.getString(7));
				note.setRetry(notesCursor.getInt(8) == 1);
				note.setAttachmentFilePath(notesCursor.getString(10));
				notes.add(note);
			}
		}
		return notes;
	}
	
	/**
	 * max picks the greatest stored created_at string for the ticket, and the id is bound twice,
	 * once for the subquery and once for the target row. If the ticket has no notes, the subquery
	 * yields NULL, which the NOT NULL constraint on updated_at rejects.
	 */
	private void updateTicketTimestamp(String ticketId){
		String sql = "UPDATE tickets SET updated_at = (SELECT max(created_at) FROM notes WHERE ticket_id = ?) WHERE _id = ?";
		getDatabase().execSQL(sql, new Object[] { ticketId, ticketId });
	}
	
	/**
	 * Stores only public notes whose server id is not already local and returns how many were
	 * written. A JSON or SQL error is logged, the batch is rolled back, and 0 is returned.
	 */
	public int saveNotes(JSONArray notes, String ticketId) {
		JSONObject note;
		int count = 0;
		// getNoteIds does not filter by its argument, so a server id stored under any ticket is
		// skipped.
		Set localNoteIds = getNoteIds(ticketId);
		SQLiteStatement stmt = getDatabase()
				.compileStatement(
						"INSERT OR REPLACE INTO notes(note_id,ticket_id,created_at,body,unread,pending,incoming,source,retry,attachment_file_path) VALUES (?,?,?,?,?,?,?,?,?,?);");
		try {
			getDatabase().beginTransaction();
			for (int i = 0; i < notes.length(); i++) {
				// Each array element wraps the note object under the key "note".
				note = ((JSONObject) notes.getJSONObject(i).get("note"));
				// getString turns a JSON boolean into "true" or "false", so only notes whose
				// private value reads exactly "false" pass.
				if (note.getString("private").equals("false")
						&& !localNoteIds.contains(note.getString("id"))) {
					count++;
					// Clearing is needed because parameter 10 is bound only sometimes; otherwise
					// the previous note's attachment path would carry over instead of NULL.
					stmt.clearBindings();
					boolean isIncoming = note.getString("incoming").equalsIgnoreCase("true");
					stmt.bindString(1, note.getString("id"));
					stmt.bindString(2, ticketId);
					stmt.bindString(3, DateUtils.formatDate(note.getString("created_at")));
					stmt.bindString(4, note.getString("body"));
					// An incoming note is stored with unread 0 and incoming 1; any other note gets
					// unread 1 and incoming 0. Pending and retry are always 0 for server notes.
					stmt.bindString(5, (isIncoming ? "0" : "1"));
					stmt.bindString(6, "0");
					stmt.bindString(7, (isIncoming ? "1" : "0"));
					stmt.bindString(8, String.valueOf(note.getInt("source")));
					stmt.bindString(9, "0");
					// Only incoming notes look at attachments, and only the first one. If the URL
					// is invalid or no file path results, column 10 stays NULL.
					if(isIncoming){
						JSONArray attachments = note.getJSONArray("attachments");
						String attachmentUrl = null;
						if(attachments.length() > 0){
							attachmentUrl = attachments.getJSONObject(0).getString("attachment_url");
						}
						if(attachmentUrl != null && appContext != null && AttachmentUtils.isValidAttachmentUrl(attachmentUrl)){
							String filePath = AttachmentUtils.getAttachmentFilePath(appContext, attachmentUrl);
							if(filePath != null){
								stmt.bindString(10, filePath);
							}
						}
					}
					stmt.execute();
				}
			}
			getDatabase().setTransactionSuccessful();
			// The ticket timestamp is refreshed only when at least one note was written. This
			// method sends no change notification.
			if (count > 0) {
				updateTicketTimestamp(ticketId);
			}
		} catch (Exception e) {
			Log.d("MOBIHELP", e.getMessage());
			// The batch is rolled back, so none of the notes counted so far were written.
			count = 0;
		} finally {
			getDatabase().endTransaction();
			stmt.close();
		}
		return count;
	}

	/**
	 * A non-empty id updates the row with that _id and returns the id, and only this path writes
	 * note_id. Otherwise a new row is inserted and its row id is returned, or -1 if the insert
	 * fails. A non-numeric id makes parseLong throw. Either way, the ticket timestamp is refreshed
	 * and both URIs are notified.
	 */
	public long saveNote(Note note) {
		ContentValues values = new ContentValues();
		values.put("ticket_id", note.getTicketId());
		values.put("created_at", note.getCreatedAt());
		values.put("body", note.getBody());
		values.put("incoming", (note.isIncoming() ? "1" : "0"));
		values.put("pending", (note.isPending() ? "1" : "0"));
		values.put("unread", (note.isUnread() ? "1" : "0"));
		values.put("source", note.getSource());
		values.put("retry", (note.isRetry() ? "1" : "0"));
		// An empty path is not written, so an update keeps whatever attachment path the row
		// already has.
		if(note.getAttachmentFilePath()!=null && !note.getAttachmentFilePath().isEmpty()){
			values.put("attachment_file_path", note.getAttachmentFilePath());
		}
		
		long noteId;
		if(note.getId()!=null && !note.getId().isEmpty()) {
			noteId = Long.parseLong(note.getId());
			values.put("note_id", note.getNoteId());
			getDatabase().update("notes", values, "_id="+noteId, null);
		}else{
			noteId = getDatabase().insert("notes", null, values);
		}
		
		updateTicketTimestamp(note.getTicketId());
		appContext.getContentResolver().notifyChange(TICKETS_URI, null);
		appContext.getContentResolver().notifyChange(NOTES_URI, null);
		
		return noteId;
	}

	/**
	 * Inserts only. A ticket whose display_id is already stored makes insert return -1, and the
	 * method returns -1. Missing JSON keys throw before the try block. updated_at starts equal to
	 * created_at until notes change it.
	 */
	public long saveTicket(JSONObject ticketDetails) throws JSONException {
		ContentValues values = new ContentValues();
		long rowId = -1;
		values.put("_id", ticketDetails.getString("display_id"));
		values.put("status", ticketDetails.getString("status_name"));
		values.put("subject", ticketDetails.getString("subject"));
		values.put("description", ticketDetails.getString("description"));
		String createdAt = DateUtils.formatDate(ticketDetails.getString("created_at"));
		values.put("created_at", createdAt);
		values.put("updated_at", createdAt);
		values.put("user_id", ticketDetails.getString("requester_id"));
		try {
			if (getDatabase().insert("tickets", null, values) != -1) {
				appContext.getContentResolver().notifyChange(TICKETS_URI, null);
				// Success is reported as 0, not as the inserted row id.
				rowId = 0;
			} else{
				Log.d("MOBIHELP", "Failed to insert existing ticket");
			}
		} catch (Exception e) {
			Log.d("MOBIHELP", "Failed to insert existing ticket");
		}
		return rowId;
	}

	public Cursor getNotesForTicket(String ticketId) {
		String selection = "ticket_id=?";
		return getDatabase().query("notes", NOTE_COLUMNS,
				selection, new String[] { String.valueOf(ticketId) }, null, null, "created_at ASC");
	}
	
	public void setNoteRetry(long noteId, boolean retry){
		ContentValues values = new ContentValues();
		values.put("retry", (retry?1:0));
		getDatabase().update("notes", values, "_id="+noteId, null);
	}

	/**
	 * The argument is not used: this collects the note_id of every stored note. Locally inserted
	 * notes without a note_id add null to the set.
	 */
	public Set getNoteIds(String ticketId) {
		Cursor noteIds = getDatabase().query("notes", new String[] { "note_id" }, null, null,
				null, null, null);
		Set localNoteIds = new HashSet();
		while (noteIds.moveToNext()) {
			localNoteIds.add(noteIds.getString(0));
		}
		noteIds.close();
		return localNoteIds;
	}

	/**
	 * updated_at and _id are left unchanged and no notification is sent. Missing JSON keys throw,
	 * while SQL errors are only logged.
	 */
	public void updateTicket(JSONObject ticketDetails) throws JSONException {
		ContentValues values = new ContentValues();
		String ticketId = ticketDetails.getString("display_id");
		values.put("status", ticketDetails.getString("status_name"));
		values.put("subject", ticketDetails.getString("subject"));
		values.put("description", ticketDetails.getString("description"));
		values.put("created_at", DateUtils.formatDate(ticketDetails.getString("created_at")));
		values.put("user_id", ticketDetails.getString("requester_id"));
		try {
			getDatabase().update("tickets", values, "_id=?", new String[] { ticketId });
		} catch (Exception e) {
			Log.e("MOBIHELP", "Failed to update existing ticket " + ticketId, e);
		}
	}

	/**
	 * Most recently active tickets come first, since updated_at follows the newest note.
	 */
	public Cursor getTickets() {
		String[] columns = { "_id", "subject", "description", "status", "updated_at", "user_id" };
		return getDatabase().query("tickets", columns, null, null, null, null,
				"updated_at DESC");
	}
	
	/**
	 * Sends no change notification, so observers do not see the cleared counts until something
	 * else notifies.
	 */
	public void markNotesRead(String ticketId){
		getDatabase().execSQL("update notes set unread=0 where ticket_id = ?", new Object[] { ticketId });
	}

	public Set getTicketIds() {
		Cursor ticketIds = getDatabase().query("tickets", new String[] { "_id" }, null, null, null,
				null, null);
		Set localTicketIds = new HashSet();
		while (ticketIds.moveToNext()) {
			localTicketIds.add(ticketIds.getString(0));
		}
		ticketIds.close();
		return localTicketIds;
	}

	/**
	 * Returns null when no ticket matches. Values come back as strings through cursorToJson.
	 */
	public JSONObject getTicket(String ticketId) {
		String[] columns = { "_id", "status", "subject", "description", "created_at" };
		JSONObject ticketJson = null;
		Cursor c = getDatabase().query("tickets", columns, "_id = ? ",
				new String[] { ticketId }, null, null, null);
		if (c.moveToNext()) {
			ticketJson = cursorToJson(c);
		}
		c.close();
		return ticketJson;
	}

	/**
	 * Maps ticket_id to its unread count, both as strings; for example, two unread notes on ticket
	 * 7 give "7" → "2". Tickets with no unread notes are absent.
	 */
	public Map getUnreadCountsByTicket() {
		String[] cols = { "ticket_id", "COUNT(1)" };
		Cursor c = getDatabase().query("notes", cols, " unread = 1 ", null, "ticket_id",
				null, null);
		Map unreadTicketCounts = new HashMap();
		while (c.moveToNext()) {
			unreadTicketCounts.put(c.getString(0), c.getString(1));
		}
		c.close();
		return unreadTicketCounts;
	}
	
	/**
	 * The single-row cursor holds the total in column 0, and the caller must close it.
	 */
	public Cursor getUnreadCount() {
		String[] cols = { "COUNT(1)" };
		String where = " unread = 1 ";
		return getDatabase().query("notes", cols, where, null, null, null, null);
	}

	/**
	 * Selects notes flagged both pending and retry in insertion order by _id, and closes the
	 * cursor itself.
	 */
	public List getPendingRetryNotes() {
		String where = "pending = 1 AND retry = 1 ";
		Cursor pendingNotesCursor = getDatabase().query("notes", TicketDao.NOTE_COLUMNS, where, null,
				null, null, "_id ASC ");
		List pendingNotes = TicketDao.cursorToNotes(pendingNotesCursor);
		pendingNotesCursor.close();
		return pendingNotes;
	}
}
