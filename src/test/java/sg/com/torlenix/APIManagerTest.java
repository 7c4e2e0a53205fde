/*
 * Tests APIManager against the stub customer API and against small throwaway HTTP servers. The
 * areas covered are session cookie reuse, a single re-login and retry after a lost session, the
 * local reply when nothing answers, password reset, phone change, parameter encoding and stream
 * conversion. Each test builds its own APIManager, and most call saveLogin first so the manager
 * has stored credentials to log in again with. Results are checked both in the returned
 * HttpResponseObject and in the state the stub server recorded.
 */
package sg.com.torlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.sync.APIManager;
import sg.com.torlenix.sync.HttpResponseObject;
import stubs.CustomerApiServer;

public class APIManagerTest extends ServerTest {

    @Test
    public void sessionCookieIsKeptAndAnExpiredSessionLogsInAgainOnce() {
        saveLogin();
        APIManager api = new APIManager();
        assertEquals(200, api.login(EMAIL, PASSWORD).getResponseCode());

        // Puts a wrong password into the session; the 200 that follows must come from the cookie
        // kept by the login above, since no fresh login could succeed now.
        SessionManager.getInstance().startNewSession(EMAIL, "not-the-password");
        assertEquals(200, api.getCustomerInfo().getResponseCode());

        stubs.customerApi.expireSessions();
        // Sessions are expired and the stored password is wrong, so the single re-login fails. The
        // caller then gets the first refusal, a 401 with the stub's no-session message, not the
        // login error.
        HttpResponseObject refused = api.getCustomerInfo();
        assertEquals(401, refused.getResponseCode());
        assertEquals(CustomerApiServer.NO_SESSION_MESSAGE, refused.getMessage());

        // With good credentials stored again, the one re-login succeeds and the repeated request
        // returns the customer.
        saveLogin();
        stubs.customerApi.expireSessions();
        HttpResponseObject renewed = api.getCustomerInfo();
        assertEquals(200, renewed.getResponseCode());
        assertEquals("Alice Tan", ((Customer) renewed.getObj()).getName());
    }

    @Test
    public void aLostSessionLogsInAgainAndRetriesOnlyOnce() throws Exception {
        saveLogin();
        APIManager api = new APIManager();
        List<String> paths = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back when the base URL is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Deque<Object[]> replies = new ArrayDeque<Object[]>();
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Replies are consumed in order until one is left, and that last one then answers
            // every further request. With three queued, requests get 403, 400, 200, 200 and so on;
            // with one queued, every request gets it.
            Object[] reply = replies.size() > 1 ? replies.poll() : replies.peek();
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        api.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        try {
            // The first getSessionCustomer gets this 403, the login gets the 400, and the retried
            // request gets the customer JSON.
            replies.add(new Object[] {403, "{\"message\":\"No session customer.\"}"});
            replies.add(new Object[] {400, "{\"error\":\"Wrong password.\"}"});
            replies.add(new Object[] {200, "{\"customer\":{\"globalID\":1,\"name\":\"Alice Tan\",\"credits\":0,\"tester\":false,"
                    + "\"duplicated\":false,\"activated\":true,\"accessLevel\":1,\"banned\":false}}"});
            HttpResponseObject renewed = api.getCustomerInfo();
            assertEquals(200, renewed.getResponseCode());
            assertEquals("Alice Tan", ((Customer) renewed.getObj()).getName());
            // The recorded paths show exactly one login between the refused request and its retry.
            assertEquals(List.of("/api/getSessionCustomer", "/api/login", "/api/getSessionCustomer"), paths);

            paths.clear();
            replies.clear();
            // Every request now gets 401, so the call goes refused, login, refused again. The
            // three paths show the manager stops after one retry and hands back the last 401.
            replies.add(new Object[] {401, "{\"error\":\"Unauthorized\"}"});
            HttpResponseObject refused = api.changeName("Alice Lee");
            assertEquals(401, refused.getResponseCode());
            assertEquals(3, paths.size());
            assertEquals("/api/login", paths.get(1));

            paths.clear();
            replies.clear();
            // This 403 carries a message other than the no-session text. Only one request is made,
            // and the server's own message comes back unchanged.
            replies.add(new Object[] {403, "{\"message\":\"Forbidden\"}"});
            assertEquals("Forbidden", api.getCustomerInfo().getMessage());
            assertEquals(1, paths.size());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerGivesTheLocalResponseWithoutRetry() {
        saveLogin();
        APIManager api = new APIManager();
        // Port 1 on loopback normally refuses connections, so the request fails before any HTTP
        // reply.
        api.setUrl("http://127.0.0.1:1/customer-api/");
        assertEquals("http://127.0.0.1:1/customer-api/", api.getUrl());
        HttpResponseObject response = api.getCustomerInfo();
        // The failure is turned into a local response with code 999, the manager's fixed message
        // and no object. No login is attempted.
        assertEquals(999, response.getResponseCode());
        assertEquals(APIManager.CANNOT_CONTACT_SERVER, response.getMessage());
        assertNull(response.getObj());
    }

    @Test
    public void resetPasswordReplacesThePassword() {
        APIManager api = new APIManager();
        assertEquals(200, api.resetPassword(EMAIL).getResponseCode());
        // The stub's stored password has been replaced, so the old password is now refused with
        // 400.
        assertNotEquals(PASSWORD, stubs.customerApi.customerByEmail(EMAIL).password);
        assertEquals(400, api.login(EMAIL, PASSWORD).getResponseCode());
        // An unknown address comes back with the stub's error text as the message.
        assertEquals("Email not found.", api.resetPassword("nobody@example.com").getMessage());
    }

    @Test
    public void changePhoneSendsAPinToTheNewNumber() {
        saveLogin();
        HttpResponseObject response = new APIManager().changePhone("90001111");
        assertEquals(200, response.getResponseCode());
        CustomerApiServer.Customer alice = stubs.customerApi.customerByEmail(EMAIL);
        // The stub stores the new number as unverified and records the PIN it sent; that PIN must
        // match the customer's stored PIN.
        assertEquals("90001111", alice.phone);
        assertFalse(alice.phoneVerified);
        assertEquals(alice.pin, stubs.customerApi.pinSentTo("90001111"));
    }

    @Test
    public void parametersAreEncodedExceptTheStatusList() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("first name", "A&B"));
        params.add(new BasicNameValuePair("status", "collected,returned"));
        params.add(new BasicNameValuePair("list", "a,b"));
        // Names and values are form-encoded: the space becomes + and & becomes %26. The comma in
        // "list" becomes %2C, but the commas in the "status" value are left as they are.
        assertEquals("first+name=A%26B&status=collected,returned&list=a%2Cb", APIManager.urlEncodeParameters(params));
    }

    @Test
    public void streamsBecomeTextAndImages() throws Exception {
        APIManager api = new APIManager();
        InputStream text = new ByteArrayInputStream("one\ntwo".getBytes(StandardCharsets.UTF_8));
        // Each line read is followed by \r, so "one\ntwo" becomes "one\rtwo\r".
        assertEquals("one\rtwo\r", api.convertInputStreamToString(text));
        assertEquals("inputstream empty", api.convertInputStreamToString(null));

        saveLogin();
        // Logging in first lets the plain connection to getQRCode below be answered; its image
        // decodes to a bitmap 100 pixels wide.
        api.login(EMAIL, PASSWORD);
        HttpURLConnection qr = (HttpURLConnection) new URL(api.getUrl() + "getQRCode").openConnection();
        Bitmap bitmap = api.convertInputStreamToBitmap(qr.getInputStream());
        assertEquals(100, bitmap.getWidth());
    }
}
