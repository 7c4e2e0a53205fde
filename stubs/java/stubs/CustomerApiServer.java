/*
 * Serves customer sign-up, login, parcel, station, storage-rate and payment endpoints from memory,
 * loading customers, parcels, stations and rates from a seed JSON object; parcel times are epoch
 * seconds counted back from the current time. handle runs each request under the instance lock and
 * answers any RuntimeException with a 500 JSON error. route serves the sign-up, login,
 * password-reset and station paths without a session; other paths need the customer found through
 * the cookie that login sets, or they get 401. PINs and new passwords are printed to standard
 * output, and storage is extended only when credits cover the whole rate.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Replacement for the parcel-locker customer API (stubs/): customers, cookie sessions, parcels,
 * stations, storage rates in cents and payments, in memory, seeded from stubs/seed.json. The SMS
 * gateway is a device, so its stand-in writes each PIN to this server's log. PayPal is a billing
 * service: payments left to it stay unpaid.
 */
public class CustomerApiServer {
    public static final String NO_SESSION_MESSAGE = "No session customer.";
    static final String SESSION_COOKIE = "TORLENIXSESSION";
    private static final long DAY = 86400;

    public static class Customer {
        public int id;
        public String hashID, name, email, password, phone = "", collectionCode = "", pin;
        public boolean phoneVerified;
        public int credits;
        public byte[] signature;
        long createdTime = now();
    }

    public static class Parcel {
        public int id, customerID;
        public String barcode, status, location, stationID, company;
        public boolean returnable;
        public long deliveryTime, collectByTime, collectionTime, updatedAt;
    }

    public final Map<Integer, Customer> customers = new LinkedHashMap<>();
    public final Map<Integer, Parcel> parcels = new LinkedHashMap<>();
    public final List<JsonObject> payments = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final JsonArray stations;
    public final JsonObject rates;
    private final SecureRandom random = new SecureRandom();

    CustomerApiServer(JsonObject seed) {
        stations = seed.getAsJsonArray("stations");
        rates = seed.getAsJsonObject("rates");
        for (JsonElement element : seed.getAsJsonArray("customers")) {
            JsonObject json = element.getAsJsonObject();
            Customer customer = new Customer();
            customer.id = json.get("globalID").getAsInt();
            customer.hashID = json.get("hashID").getAsString();
            customer.name = json.get("name").getAsString();
            customer.email = json.get("email").getAsString();
            customer.password = json.get("password").getAsString();
            customer.phone = json.get("phone").getAsString();
            customer.phoneVerified = true;
            customer.collectionCode = json.get("collectionCode").getAsString();
            customer.credits = json.get("credits").getAsInt();
            customer.signature = new byte[0];
            customers.put(customer.id, customer);
        }
        for (JsonElement element : seed.getAsJsonArray("parcels")) {
            JsonObject json = element.getAsJsonObject();
            Parcel parcel = new Parcel();
            parcel.id = json.get("globalID").getAsInt();
            parcel.customerID = json.get("customerID").getAsInt();
            parcel.barcode = json.get("barcode").getAsString();
            parcel.status = json.get("status").getAsString();
            parcel.location = json.get("location").getAsString();
            parcel.stationID = json.get("stationID").getAsString();
            parcel.company = json.get("company").getAsString();
            parcel.returnable = json.get("returnable").getAsBoolean();
            parcel.deliveryTime = now() - 3600 * json.get("deliveredHoursAgo").getAsLong();
            parcel.collectByTime = parcel.deliveryTime + 3600 * json.get("storageHours").getAsLong();
            parcel.collectionTime = json.has("collectedHoursAgo") ? now() - 3600 * json.get("collectedHoursAgo").getAsLong() : 0;
            parcel.updatedAt = Math.max(parcel.deliveryTime, parcel.collectionTime);
            parcels.put(parcel.id, parcel);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The PIN last sent to this phone, as the SMS would show it. */
    public synchronized String pinSentTo(String phone) {
        for (Customer customer : customers.values()) {
            if (phone.equals(customer.phone)) {
                return customer.pin;
            }
        }
        return null;
    }

    public synchronized Customer customerByEmail(String email) {
        for (Customer customer : customers.values()) {
            if (customer.email.equalsIgnoreCase(email)) {
                return customer;
            }
        }
        return null;
    }

    /** Ends every session, as the server does when they time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubServers.sendJson(exchange, 500, StubServers.message("error", "Server error."));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = path.endsWith("uploadSignature") ? new HashMap<>() : StubServers.parameters(exchange);
        // Paths that need no session: signing up and in, the sign-up steps by customer id, and the
        // station list.
        switch (path) {
            case "/customer-api/login":
                login(exchange, params);
                return;
            case "/customer-api/register":
                register(exchange, params);
                return;
            case "/customer-api/resetPassword":
                resetPassword(exchange, params);
                return;
            case "/customer-api/verifyPhone":
                verifyPhone(exchange, params);
                return;
            case "/customer-api/setCollectionCode":
                setCollectionCode(exchange, params);
                return;
            case "/integration-api/getStations":
                reply(exchange, "Completed", "stations", stations);
                return;
        }
        if (path.equals("/customer-api/changePhone") && params.containsKey("id")) {
            sendPin(exchange, customers.get(Integer.parseInt(params.get("id"))), params.get("phone"));
            return;
        }
        Customer customer = sessionCustomer(exchange);
        if (customer == null) {
            StubServers.sendJson(exchange, 401, StubServers.message("message", NO_SESSION_MESSAGE));
            return;
        }
        if (path.startsWith("/v1/user/parcels/") && path.endsWith("/qrcode")) {
            Parcel parcel = parcels.get(Integer.parseInt(path.split("/")[4]));
            if (parcel == null || parcel.customerID != customer.id || !parcel.returnable || !parcel.status.equals("Collected")) {
                StubServers.sendJson(exchange, 404, StubServers.message("error", "No returnable parcel."));
            } else {
                sendQRCode(exchange, "RETURN-" + parcel.barcode);
            }
            return;
        }
        switch (path) {
            case "/customer-api/logout":
                sessions.values().remove(customer.id);
                reply(exchange, "Logged out.", null, null);
                return;
            case "/customer-api/changePhone":
                sendPin(exchange, customer, params.get("phone"));
                return;
            case "/customer-api/getUncollectedParcels":
                reply(exchange, "Completed", "parcels", parcelsOf(customer, params.get("fromTime"), "Notified", "Confirmed", "Delivered"));
                return;
            case "/v1/user/parcels":
                String[] statuses = params.getOrDefault("status", "").split(",");
                for (int i = 0; i < statuses.length; i++) {
                    statuses[i] = statuses[i].isEmpty() ? "" : Character.toUpperCase(statuses[i].charAt(0)) + statuses[i].substring(1);
                }
                reply(exchange, "Completed", "parcels", parcelsOf(customer, params.get("fromTime"), statuses));
                return;
            case "/customer-api/getParcelStorageRates":
                reply(exchange, "Completed", "rates", rates);
                return;
            case "/customer-api/attemptExtendParcelStorage":
                extendStorage(exchange, customer, params);
                return;
            case "/customer-api/getSessionCustomer":
                reply(exchange, "Completed", "customer", json(customer));
                return;
            case "/customer-api/getQRCode":
                sendQRCode(exchange, customer.collectionCode);
                return;
            case "/customer-api/uploadSignature":
                customer.signature = multipartFile(exchange);
                reply(exchange, "Signature saved.", null, null);
                return;
            case "/customer-api/editProfile":
                customer.name = params.getOrDefault("name", customer.name);
                customer.password = params.getOrDefault("password", customer.password);
                reply(exchange, "Profile updated.", "customer", json(customer));
                return;
            case "/customer-api/changeEmail":
                String email = params.getOrDefault("email", "");
                if (!email.contains("@") || customerByEmail(email) != null) {
                    StubServers.sendJson(exchange, 400, StubServers.message("error", "This email cannot be used."));
                } else {
                    customer.email = email;
                    reply(exchange, "Email changed.", "customer", json(customer));
                }
                return;
            default:
                StubServers.sendJson(exchange, 404, StubServers.message("error", "Not found."));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        Customer customer = customerByEmail(params.getOrDefault("email", ""));
        if (customer == null || !customer.password.equals(params.get("password"))) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Invalid email or password."));
        } else if (!customer.phoneVerified) {
            StubServers.sendJson(exchange, 403, StubServers.message("error", "Phone number not verified."));
        } else if (customer.collectionCode.isEmpty()) {
            StubServers.sendJson(exchange, 403, StubServers.message("error", "Registration incomplete. Please sign-up again."));
        } else if (sessionCustomer(exchange) == customer) {
            StubServers.sendJson(exchange, 409, StubServers.message("message", "Already logged in."));
        } else {
            String token = UUID.randomUUID().toString();
            sessions.put(token, customer.id);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
            reply(exchange, "Welcome back!", "customer", json(customer));
        }
    }

    /**
     * A new email makes a new customer; an email whose sign-up was never finished signs up again.
     */
    private void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        String email = params.getOrDefault("email", "");
        Customer customer = customerByEmail(email);
        if (!email.contains("@") || params.getOrDefault("password", "").length() < 6) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Invalid email or password."));
            return;
        } else if (customer != null && !customer.collectionCode.isEmpty()) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Email already registered."));
            return;
        } else if (customer == null) {
            customer = new Customer();
            customer.id = customers.keySet().stream().max(Integer::compare).orElse(0) + 1;
            customer.hashID = "C" + Integer.toString(customer.id * 7919, 36).toUpperCase();
            customer.email = email;
            customers.put(customer.id, customer);
        }
        customer.name = params.getOrDefault("name", "");
        customer.password = params.get("password");
        JsonObject json = StubServers.message("message", "Registration successful.");
        json.addProperty("id", String.valueOf(customer.id));
        StubServers.sendJson(exchange, 200, json);
    }

    private void resetPassword(HttpExchange exchange, Map<String, String> params) throws IOException {
        Customer customer = customerByEmail(params.getOrDefault("email", ""));
        if (customer == null) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Email not found."));
            return;
        }
        customer.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 8);
        System.out.println("[customer-api] email to " + customer.email + ": your new password is " + customer.password);
        reply(exchange, "A new password has been sent to your email.", null, null);
    }

    /** The SMS gateway's stand-in: the PIN goes to this server's log. */
    private void sendPin(HttpExchange exchange, Customer customer, String phone) throws IOException {
        if (customer == null || phone == null || !phone.matches("\\d+")) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Invalid mobile number."));
        } else if (customer.phoneVerified && phone.equals(customer.phone)) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Mobile number already verified."));
        } else {
            customer.phone = phone;
            customer.phoneVerified = false;
            customer.pin = String.valueOf(100000 + random.nextInt(900000));
            System.out.println("[customer-api] SMS to " + phone + ": your Torlenix PIN is " + customer.pin);
            StubServers.sendJson(exchange, 200, StubServers.message("message", "A verification PIN has been sent to " + phone + "."));
        }
    }

    private void verifyPhone(HttpExchange exchange, Map<String, String> params) throws IOException {
        Customer customer = customers.get(Integer.parseInt(params.getOrDefault("id", "0")));
        if (customer == null) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Unknown customer."));
        } else if (customer.phoneVerified && customer.phone.equals(params.get("phone"))) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Mobile number already verified."));
        } else if (customer.pin == null || !customer.pin.equals(params.get("code"))) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Wrong verification PIN."));
        } else {
            customer.phoneVerified = true;
            customer.pin = null;
            StubServers.sendJson(exchange, 200, StubServers.message("message", "Mobile number verified."));
        }
    }

    private void setCollectionCode(HttpExchange exchange, Map<String, String> params) throws IOException {
        Customer customer = customers.get(Integer.parseInt(params.getOrDefault("id", "0")));
        String code = params.getOrDefault("collectionCode", "");
        if (customer == null || !customer.phoneVerified || !code.matches("\\d{6}")) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Collection code not saved."));
        } else {
            customer.collectionCode = code;
            StubServers.sendJson(exchange, 200, StubServers.message("message", "Collection code saved. "));
        }
    }

    /**
     * Credits-only payments extend the parcel at once; any rest is left to PayPal and stays unpaid.
     */
    private void extendStorage(HttpExchange exchange, Customer customer, Map<String, String> params) throws IOException {
        Parcel parcel = parcels.get(Integer.parseInt(params.getOrDefault("ids", "0")));
        String days = params.getOrDefault("days", "");
        int credits = Integer.parseInt(params.getOrDefault("credits", "0"));
        if (parcel == null || parcel.customerID != customer.id || !rates.has(days)) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Storage cannot be extended."));
            return;
        } else if (credits < 0 || credits > customer.credits) {
            StubServers.sendJson(exchange, 400, StubServers.message("error", "Not enough credits."));
            return;
        }
        int amount = rates.get(days).getAsInt();
        int creditsUsed = Math.min(credits, amount);
        JsonObject payment = new JsonObject();
        payment.addProperty("globalID", payments.size() + 1);
        payment.addProperty("customerID", customer.id);
        payment.add("parcelIDs", array(parcel.id));
        payment.add("amounts", array(amount));
        payment.addProperty("creditsUsed", creditsUsed);
        payment.addProperty("createdTime", now());
        payment.addProperty("verified", amount == creditsUsed);
        payment.add("paidTime", amount == creditsUsed ? new JsonPrimitive(now()) : JsonNull.INSTANCE);
        payment.add("cancelTime", JsonNull.INSTANCE);
        payment.addProperty("payPalPaymentID", "");
        payment.addProperty("payPalTxnID", "");
        payment.addProperty("totalAmount", amount - creditsUsed);
        payments.add(payment);
        if (amount == creditsUsed) {
            customer.credits -= creditsUsed;
            parcel.collectByTime = Math.max(parcel.collectByTime, now()) + Integer.parseInt(days) * DAY;
            parcel.updatedAt = now();
        }
        reply(exchange, "Completed", "payment", payment);
    }

    private Customer sessionCustomer(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(SESSION_COOKIE + "=")) {
                    Integer id = sessions.get(cookie.substring(SESSION_COOKIE.length() + 1));
                    return id == null ? null : customers.get(id);
                }
            }
        }
        return null;
    }

    private JsonArray parcelsOf(Customer customer, String fromTime, String... statuses) {
        JsonArray result = new JsonArray();
        long from = fromTime == null ? 0 : Long.parseLong(fromTime);
        for (Parcel parcel : parcels.values()) {
            if (parcel.customerID == customer.id && parcel.updatedAt >= from && Arrays.asList(statuses).contains(parcel.status)) {
                result.add(json(parcel));
            }
        }
        return result;
    }

    private static JsonObject json(Customer customer) {
        JsonObject json = new JsonObject();
        json.addProperty("globalID", customer.id);
        json.addProperty("hashID", customer.hashID);
        json.addProperty("name", customer.name);
        json.addProperty("phoneVerified", customer.phoneVerified ? customer.phone : "");
        json.addProperty("credits", customer.credits);
        json.addProperty("tester", false);
        json.addProperty("collectionCode", customer.collectionCode);
        json.addProperty("phone", customer.phone);
        json.addProperty("email", customer.email);
        json.addProperty("duplicated", false);
        json.add("birthDate", JsonNull.INSTANCE);
        json.addProperty("createdTime", customer.createdTime);
        json.addProperty("activated", customer.signature != null);
        json.addProperty("accessLevel", 1);
        json.addProperty("banned", false);
        json.addProperty("language", "en");
        json.addProperty("userType", "customer");
        return json;
    }

    private static JsonObject json(Parcel parcel) {
        JsonObject json = new JsonObject();
        json.addProperty("globalID", parcel.id);
        json.addProperty("barcode", parcel.barcode);
        json.addProperty("status", parcel.status);
        json.addProperty("location", parcel.location);
        json.addProperty("stationID", parcel.stationID);
        json.addProperty("company", parcel.company);
        json.addProperty("companyLogo", "");
        json.addProperty("returnable", parcel.returnable);
        json.addProperty("deliveryTime", parcel.deliveryTime);
        json.addProperty("collectByTime", parcel.collectByTime);
        json.add("collectionTime", parcel.collectionTime == 0 ? JsonNull.INSTANCE : new JsonPrimitive(parcel.collectionTime));
        json.addProperty("pastCollectByTime", now() > parcel.collectByTime);
        json.addProperty("updatedAt", String.valueOf(parcel.updatedAt));
        return json;
    }

    private static JsonArray array(Number value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /** The payload under its key beside a message, as the app's deserializer reads it. */
    private static void reply(HttpExchange exchange, String message, String key, JsonElement payload) throws IOException {
        JsonObject json = StubServers.message("message", message);
        if (payload != null) {
            json.add(key, payload);
        }
        StubServers.sendJson(exchange, 200, json);
    }

    private static void sendQRCode(HttpExchange exchange, String code) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 100, 100);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            StubServers.send(exchange, 200, "image/png", png.toByteArray());
        } catch (WriterException e) {
            StubServers.sendJson(exchange, 500, StubServers.message("error", "No QR code."));
        }
    }

    /** The bytes of the "file" part of a multipart/form-data body. */
    private static byte[] multipartFile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServers.readBody(exchange);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }
}
