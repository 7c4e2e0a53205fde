package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement servers for this machine (stubs/): the customer API and the help desk, which can't
 * be had here, on one local HTTP server. Start: mvn -q test-compile exec:java -Dstub.port=8080,
 * then point the app at it with -Dtorlenix.server=http://127.0.0.1:8080/ and
 * -Dmobihelp.server=http://127.0.0.1:8080/.
 */
public class StubServers {
    public final HttpServer server;
    public final CustomerApiServer customerApi;
    public final HelpDeskServer helpDesk;

    /**
     * Port 0 takes a free port. The seed data comes from stubs/seed.json, or the file that the
     * system property stub.seed names.
     */
    public StubServers(int port) throws IOException {
        try (Reader seed = Files.newBufferedReader(Paths.get(System.getProperty("stub.seed", "stubs/seed.json")))) {
            customerApi = new CustomerApiServer(JsonParser.parseReader(seed).getAsJsonObject());
        }
        helpDesk = new HelpDeskServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/helpdesk/", helpDesk::handle);
        server.createContext("/", customerApi::handle);
        server.start();
    }

    /**
     * The base URL that the app's server settings take, e.g. "http://127.0.0.1:8080/".
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServers stubs = new StubServers(Integer.getInteger("stub.port", 8080));
        System.out.println("Customer API and help desk replacements at " + stubs.baseUrl());
    }

    /** Query string and form body parameters; the body of a multipart request is left unread. */
    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParameters(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParameters(params, new String(readBody(exchange), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParameters(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        send(exchange, code, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject message(String key, String text) {
        JsonObject json = new JsonObject();
        json.addProperty(key, text);
        return json;
    }
}
