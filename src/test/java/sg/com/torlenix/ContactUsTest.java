/*
 * Runs the Contact Us section end to end against the stub help desk. A message sent from the Talk
 * to us dialog opens a ticket. An agent reply is posted to that ticket, and it is then read
 * through the Conversations dialogs. The local ticket tables are recreated and a login is made
 * through APIManager before the activity starts, so the final unread count reflects only this
 * test. Dialogs open after background work, so each is fetched by waiting for the latest shown
 * dialog with the expected title.
 */
package sg.com.torlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralrolor.mobihelp.db.TicketDao;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.com.torlenix.activities.BaseNavMenuActivity;
import sg.com.torlenix.sync.APIManager;

public class ContactUsTest extends ServerTest {

    private static AlertDialog latestDialog(String title) {
        // The title is compared as well as the showing state, so an earlier dialog that is still
        // the latest one is not returned by mistake.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void agentReplies(int ticket, String body) throws Exception {
        // Posts to the stub help desk's reply endpoint, acting as a support agent answering the
        // ticket.
        HttpURLConnection reply = (HttpURLConnection) new URL(stubs.baseUrl() + "helpdesk/tickets/" + ticket + "/reply").openConnection();
        // setDoOutput makes the connection send the form body as a POST.
        reply.setDoOutput(true);
        try (OutputStream out = reply.getOutputStream()) {
            out.write(("body=" + body).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and a failed post stops the test here.
        assertEquals(200, reply.getResponseCode());
    }

    @Test
    public void talkToUsOpensATicketAndConversationsShowTheReply() throws Exception {
        TicketDao tickets = new TicketDao(RuntimeEnvironment.getApplication());
        tickets.recreateTables();
        saveLogin();
        new APIManager().login(EMAIL, PASSWORD);
        BaseNavMenuActivity activity = Robolectric.buildActivity(BaseNavMenuActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.nav_menu)).performItemClick(null, BaseNavMenuActivity.SECTION_CONTACT_US, 0);
        // Idling runs the section switch before its buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.button_talk_to_us).performClick();
        AlertDialog feedback = latestDialog("Talk to us");
        // The first click with an empty message must leave the dialog open with an error on the
        // field and send nothing.
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText message = (EditText) shadowOf(feedback).getView();
        assertTrue(feedback.isShowing());
        assertNotNull(message.getError());
        message.setText("Locker 12 will not open");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(feedback.isShowing());
        // The ticket is sent in the background, so the test waits for the confirmation toast.
        waitFor(() -> "Your message has been sent".equals(ShadowToast.getTextOfLatestToast()));

        // The stub stores the ticket as 1001, with the requester's name and email taken from the
        // logged-in customer.
        JsonObject ticket = stubs.helpDesk.tickets.get(1001);
        assertEquals("Alice Tan", ticket.get("requester_name").getAsString());
        assertEquals(EMAIL, ticket.get("requester_email").getAsString());
        assertEquals("Locker 12 will not open", tickets.getTicket("1001").getString("description"));

        agentReplies(1001, "We have opened it remotely");
        activity.findViewById(R.id.button_conversations).performClick();
        AlertDialog conversations = latestDialog("Conversations");
        // Each list row reads subject [status] (n unread); the agent's reply counts as one unread.
        assertEquals("Locker 12 will not open [Pending] (1 unread)", conversations.getListView().getItemAtPosition(0));

        shadowOf(conversations).clickOnItem(0);
        AlertDialog conversation = latestDialog("Locker 12 will not open");
        String text = shadowOf(conversation).getMessage().toString();
        // The conversation text is the description, a blank line, then "Support (...):" and the
        // reply. The bracketed part is not fixed, so only the two ends are checked.
        assertTrue(text, text.startsWith("Locker 12 will not open\n\nSupport ("));
        assertTrue(text, text.endsWith("):\nWe have opened it remotely"));
        // Opening the conversation marks the reply read, so the stored unread count drops to 0.
        Cursor unread = tickets.getUnreadCount();
        unread.moveToFirst();
        assertEquals(0, unread.getInt(0));
        unread.close();
    }
}
