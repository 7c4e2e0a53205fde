/*
 * Robolectric tests for the local help-desk store: tickets and their notes through TicketDao,
 * knowledge-base articles through ArticleDao, and the schema upgrade in DbHelper. Each test starts
 * from freshly recreated tables and feeds in JSON shaped like server responses by the helper
 * methods. The tests check the stored rows, their ordering, unread counts and change
 * notifications, and that failed batches leave nothing behind.
 */
package com.ralrolor.mobihelp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrolor.mobihelp.model.Note;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpDeskStoreTest {
    private Application app;
    private TicketDao tickets;
    private ArticleDao articles;

    /**
     * Runs before each test. recreateTables on the ticket store also empties the articles, as the
     * last test shows, so no test sees another test's rows.
     */
    @Before
    public void emptyStore() {
        app = RuntimeEnvironment.getApplication();
        tickets = new TicketDao(app);
        articles = new ArticleDao(app);
        tickets.recreateTables();
    }

    private static JSONObject ticket(int id, String status, String createdAt) throws Exception {
        return new JSONObject().put("display_id", id).put("status_name", status).put("subject", "Subject " + id)
                .put("description", "About " + id).put("created_at", createdAt).put("requester_id", 7001);
    }

    /**
     * Wraps the fields in a note object, as the store expects, and gives an empty attachments
     * array unless a URL is passed.
     */
    private static JSONObject note(int id, boolean isPrivate, boolean incoming, String createdAt, String attachment) throws Exception {
        JSONArray attachments = new JSONArray();
        if (attachment != null) {
            attachments.put(new JSONObject().put("attachment_url", attachment));
        }
        return new JSONObject().put("note", new JSONObject().put("id", id).put("private", isPrivate).put("incoming", incoming)
                .put("body", "Note " + id).put("source", 2).put("created_at", createdAt).put("attachments", attachments));
    }

    /**
     * Closes the cursor after counting so the tests leave no cursor open.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void ticketsAreStoredOnceAndListedByNewestActivity() throws Exception {
        // The first save of a display id returns 0; a second save of the same id returns -1 and
        // stores nothing.
        assertEquals(0, tickets.saveTicket(ticket(11, "Open", "2026-12-01T09:00:00+08:00")));
        assertEquals(-1, tickets.saveTicket(ticket(11, "Open", "2026-12-01T09:00:00+08:00")));
        assertEquals(0, tickets.saveTicket(ticket(12, "Open", "2026-12-02T09:00:00+08:00")));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(uri -> uri.uri.equals(TicketDao.TICKETS_URI)));

        JSONObject stored = tickets.getTicket("11");
        // Times are stored in UTC without an offset: 09:00 at +08:00 becomes 01:00.
        assertEquals("2026-12-01 01:00:00", stored.getString("created_at"));
        assertNull(tickets.getTicket("99"));
        assertEquals(2, tickets.getTicketIds().size());

        // Newest activity comes first: ticket 12 was created a day later, so it leads.
        Cursor byActivity = tickets.getTickets();
        byActivity.moveToFirst();
        assertEquals("12", byActivity.getString(0));
        byActivity.close();

        // A newer note on ticket 11 makes it the most recently active, and the update changes its
        // status in column 3.
        tickets.saveNotes(new JSONArray().put(note(1, false, false, "2026-12-03T09:00:00+08:00", null)), "11");
        tickets.updateTicket(ticket(11, "Resolved", "2026-12-01T09:00:00+08:00"));
        byActivity = tickets.getTickets();
        byActivity.moveToFirst();
        assertEquals("11", byActivity.getString(0));
        assertEquals("Resolved", byActivity.getString(3));
        byActivity.close();
    }

    @Test
    public void notesKeepPublicOnesOnceAndTrackUnread() throws Exception {
        tickets.saveTicket(ticket(21, "Open", "2026-12-01T09:00:00+08:00"));
        JSONArray fromServer = new JSONArray()
                .put(note(1, false, false, "2026-12-01T10:00:00+08:00", null))
                .put(note(2, true, false, "2026-12-01T11:00:00+08:00", null))
                .put(note(3, false, true, "2026-12-01T12:00:00Z", "https://files.example/a/photo.png"));
        // Note 2 is private and is dropped, so two notes are stored; saving the same batch again
        // adds none.
        assertEquals(2, tickets.saveNotes(fromServer, "21"));
        assertEquals(0, tickets.saveNotes(fromServer, "21"));

        Cursor cursor = tickets.getNotesForTicket("21");
        List notes = TicketDao.cursorToNotes(cursor);
        cursor.close();
        assertEquals(2, notes.size());
        Note agent = (Note) notes.get(0);
        Note incoming = (Note) notes.get(1);
        assertEquals("2026-12-01 02:00:00", agent.getCreatedAt());
        // The note that is not incoming starts unread; the incoming one does not.
        assertTrue(agent.isUnread());
        assertFalse(incoming.isUnread());
        // The attachment is expected at a path built from the URL's file name, inside a
        // mobihelp_attachments folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "mobihelp_attachments/photo.png").getAbsolutePath(), incoming.getAttachmentFilePath());
        // A Z time is already UTC, so it keeps its 12:00.
        assertEquals("2026-12-01 12:00:00", incoming.getCreatedAt());

        Map unread = tickets.getUnreadCountsByTicket();
        assertEquals("1", unread.get("21"));
        // Marking the notes read clears the unread total but keeps both notes.
        tickets.markNotesRead("21");
        Cursor total = tickets.getUnreadCount();
        total.moveToFirst();
        assertEquals(0, total.getInt(0));
        total.close();
        assertEquals(2, tickets.getNoteIds("21").size());
    }

    @Test
    public void aBadNoteRollsBackTheBatch() throws Exception {
        tickets.saveTicket(ticket(31, "Open", "2026-12-01T09:00:00+08:00"));
        // Without an attachments array the second note fails, and note 4, saved earlier in the
        // same batch, is rolled back with it.
        JSONObject noAttachments = note(5, false, true, "2026-12-01T10:00:00+08:00", null);
        noAttachments.getJSONObject("note").remove("attachments");
        tickets.saveNotes(new JSONArray().put(note(4, false, false, "2026-12-01T10:00:00+08:00", null)).put(noAttachments), "31");
        assertEquals(0, count(tickets.getNotesForTicket("31")));
    }

    @Test
    public void notesWrittenHereAreInsertedUpdatedAndRetried() throws Exception {
        tickets.saveTicket(ticket(41, "Open", "2026-12-01T09:00:00+08:00"));
        Note reply = new Note();
        reply.setTicketId("41");
        reply.setCreatedAt("2026-12-05 08:00:00");
        reply.setBody("Any news?");
        reply.setIncoming(true);
        reply.setPending(true);
        reply.setSource("2");
        long id = tickets.saveNote(reply);
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(uri -> uri.uri.equals(TicketDao.NOTES_URI)));
        // A new pending reply is not up for retry until setNoteRetry flags it.
        assertEquals(0, tickets.getPendingRetryNotes().size());

        tickets.setNoteRetry(id, true);
        List pending = tickets.getPendingRetryNotes();
        assertEquals(1, pending.size());
        Note stored = (Note) pending.get(0);
        stored.setBody("Any news, please?");
        stored.setNoteId("900");
        // Saving a note read back from the store updates its row instead of inserting a new one,
        // and returns the same row id.
        assertEquals(id, tickets.saveNote(stored));
        Cursor cursor = tickets.getNotesForTicket("41");
        Note updated = (Note) TicketDao.cursorToNotes(cursor).get(0);
        cursor.close();
        assertEquals("Any news, please?", updated.getBody());
        assertEquals("900", updated.getNoteId());

        Cursor ticket = tickets.getTickets();
        ticket.moveToFirst();
        // Column 4 of the ticket row holds the reply's time, now the latest activity.
        assertEquals("2026-12-05 08:00:00", ticket.getString(4));
        ticket.close();
    }

    private static JSONObject article(String id, String folder, String title) throws Exception {
        return new JSONObject().put("id", id).put("folder_id", folder).put("title", title).put("description", title + " text");
    }

    @Test
    public void articlesAreUpsertedAllOrNothing() throws Exception {
        articles.saveArticles("Lockers", new JSONArray().put(article("1", "10", "Opening")).put(article("2", "10", "Closing")));
        articles.saveArticles("Payments", new JSONArray().put(article("3", "20", "Credits")));
        articles.saveArticles("Lockers", new JSONArray().put(article("1", "10", "Opening a locker")));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(uri -> uri.uri.equals(ArticleDao.CONTENT_URI)));
        // Re-saving article 1 replaces it, so three rows remain, two of them in folder 10, in two
        // folders in all.
        assertEquals(3, count(articles.getAllArticles()));
        assertEquals(2, count(articles.getArticlesInFolder("10")));
        assertEquals(2, count(articles.getFolders()));
        Cursor one = articles.getArticleById("1");
        one.moveToFirst();
        assertEquals("Opening a locker", one.getString(2));
        one.close();

        JSONObject broken = article("5", "30", "Broken");
        broken.remove("title");
        // The missing title fails the batch, so the valid article 4 is not kept either.
        articles.saveArticles("Other", new JSONArray().put(article("4", "30", "Fine")).put(broken));
        assertEquals(0, count(articles.getArticlesInFolder("30")));
        try {
            // A null folder name throws, and no transaction is left open afterwards.
            articles.saveArticles(null, new JSONArray().put(article("6", "40", "No folder name")));
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(articles.getDatabase().inTransaction());
        }

        articles.deleteAll();
        assertEquals(0, count(articles.getAllArticles()));
    }

    @Test
    public void schemaUpgradesFromVersionOneAndCascadesNotes() throws Exception {
        File file = app.getDatabasePath("upgrade-test.db");
        file.getParentFile().mkdirs();
        // Builds a version 1 database by hand in its own file, with a notes table that lacks the
        // attachment column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY, note_id INTEGER, ticket_id INTEGER, created_at DATE not null,"
                + " body TEXT not null, unread INTEGER not null, pending INTEGER not null, incoming INTEGER not null,"
                + " source INTEGER not null, retry INTEGER not null)");
        old.setVersion(1);
        old.close();
        // A DbHelper subclass pointed at that file, so opening it runs the upgrade to version 2.
        SQLiteDatabase upgraded = new DbHelper(tickets, app) {
            @Override
            public String getDatabaseName() {
                return file.getName();
            }
        }.getWritableDatabase();
        assertEquals(2, upgraded.getVersion());
        Cursor columns = upgraded.rawQuery("PRAGMA table_info(notes)", null);
        boolean hasAttachment = false;
        while (columns.moveToNext()) {
            hasAttachment |= columns.getString(1).equals("attachment_file_path");
        }
        columns.close();
        assertTrue(hasAttachment);
        // After the upgrade all four tables exist.
        assertEquals(4, count(upgraded.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name IN (?,?,?,?)",
                new String[] {"table", "tickets", "notes", "articles", "retry_messages"})));
        upgraded.close();

        tickets.saveTicket(ticket(51, "Open", "2026-12-01T09:00:00+08:00"));
        tickets.saveNotes(new JSONArray().put(note(9, false, false, "2026-12-01T10:00:00+08:00", null)), "51");
        // Deleting a ticket row directly also removes its notes through the cascade.
        tickets.getDatabase().delete("tickets", "_id=?", new String[] {"51"});
        assertEquals(0, count(tickets.getNotesForTicket("51")));

        articles.saveArticles("Lockers", new JSONArray().put(article("1", "10", "Opening")));
        // Recreating the ticket tables also empties the articles table.
        tickets.recreateTables();
        assertEquals(0, count(articles.getAllArticles()));
    }
}
