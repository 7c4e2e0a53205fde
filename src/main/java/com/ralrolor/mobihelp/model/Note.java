/*
 * Mutable holder for one ticket note. TicketDao.cursorToNotes fills it column by column, and
 * TicketDao.saveNote writes it back. Flags are plain booleans that TicketDao stores as 0/1.
 */
package com.ralrolor.mobihelp.model;

public class Note {
	/**
	 * Holds the local row _id. saveNote updates that row when this is non-empty and inserts a new
	 * row when it is null or empty.
	 */
	private String id;
	/**
	 * Holds note_id, which saveNotes fills with the server's note id; saveNote writes it only when
	 * updating an existing row.
	 */
	private String noteId;
	private String ticketId;
	private String createdAt;
	private String body;
	private boolean incoming;
	private boolean unread;
	private boolean pending;
	/**
	 * Kept as a string although the column is an integer; saveNote passes it through unchanged.
	 */
	private String source;
	private boolean retry;
	/**
	 * saveNote stores this only when it is non-empty.
	 */
	private String attachmentFilePath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	public void setSource(String source) {
		this.source = source;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}

	public boolean isUnread() {
		return unread;
	}

	public boolean isPending() {
		return pending;
	}

	public String getSource() {
		return source;
	}

	public boolean isRetry() {
		return retry;
	}

	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}
	
}
