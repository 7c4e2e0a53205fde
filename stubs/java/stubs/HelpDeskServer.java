/*
 * Serves an in-memory help desk with every request handled under one lock. A POST to
 * .../tickets.json with a non-blank description files an Open ticket. A request to
 * .../tickets/<id>/reply appends an outgoing note and sets the ticket to Pending. Any other path
 * naming a known id returns that ticket with its notes. Requesters keep one id per email, and
 * ticket and note ids count up from fixed starts.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the help desk (stubs/), in memory: feedback becomes a ticket, a ticket comes
 * back with its notes, and an agent's reply is a plain request:
 * curl -d body=Hello http://127.0.0.1:8080/helpdesk/tickets/1001/reply (private=true hides it).
 */
public class HelpDeskServer {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    public final Map<Integer, JsonObject> tickets = new LinkedHashMap<>();
    private final Map<String, Integer> requesters = new HashMap<>();
    private int nextNoteId = 5001;

    void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            Map<String, String> params = StubServers.parameters(exchange);
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 3 && path[2].equals("tickets.json") && exchange.getRequestMethod().equals("POST")) {
                String description = params.getOrDefault("description", "").trim();
                if (description.isEmpty()) {
                    StubServers.sendJson(exchange, 400, StubServers.message("error", "Description is required."));
                    return;
                }
                String email = params.getOrDefault("email", "");
                requesters.putIfAbsent(email, 7000 + requesters.size() + 1);
                JsonObject ticket = new JsonObject();
                ticket.addProperty("display_id", 1001 + tickets.size());
                ticket.addProperty("status_name", "Open");
                ticket.addProperty("subject", params.getOrDefault("subject", description));
                ticket.addProperty("description", description);
                ticket.addProperty("created_at", timestamp());
                ticket.addProperty("requester_id", requesters.get(email));
                ticket.addProperty("requester_name", params.getOrDefault("name", ""));
                ticket.addProperty("requester_email", email);
                ticket.add("notes", new JsonArray());
                tickets.put(ticket.get("display_id").getAsInt(), ticket);
                sendTicket(exchange, ticket);
                return;
            }
            JsonObject ticket = path.length >= 4 ? tickets.get(Integer.parseInt(path[3].replace(".json", ""))) : null;
            if (ticket == null) {
                StubServers.sendJson(exchange, 404, StubServers.message("error", "No such ticket."));
            } else if (path.length == 5 && path[4].equals("reply")) {
                JsonObject note = new JsonObject();
                note.addProperty("id", nextNoteId++);
                note.addProperty("body", params.getOrDefault("body", ""));
                note.addProperty("private", Boolean.parseBoolean(params.get("private")));
                note.addProperty("incoming", false);
                note.addProperty("source", 2);
                note.addProperty("created_at", timestamp());
                note.add("attachments", new JsonArray());
                JsonObject wrapped = new JsonObject();
                wrapped.add("note", note);
                ticket.getAsJsonArray("notes").add(wrapped);
                ticket.addProperty("status_name", "Pending");
                StubServers.sendJson(exchange, 200, wrapped);
            } else {
                sendTicket(exchange, ticket);
            }
        }
    }

    private static void sendTicket(HttpExchange exchange, JsonObject ticket) throws IOException {
        JsonObject json = new JsonObject();
        json.add("helpdesk_ticket", ticket);
        StubServers.sendJson(exchange, 200, json);
    }

    private static String timestamp() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(TIMESTAMP);
    }
}
