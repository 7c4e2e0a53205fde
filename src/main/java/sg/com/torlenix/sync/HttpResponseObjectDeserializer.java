/*
 * Gson deserializer that turns a server JSON reply into an HttpResponseObject holding a message
 * string and an optional payload. Each instance is built with one data part name. That name picks
 * the branch that deserialize takes. For customers, parcels, stations, rates and payments it also
 * names the JSON member that holds the payload. Each branch first resolves the message through
 * fallback keys, then maps the payload through a per-model helper into Customer, a TorlenixParcel
 * list, a Station list, StorageRate or Payment. Shared helpers turn missing or JSON-null members
 * into empty strings and parse timestamps in several formats.
 */
package sg.com.torlenix.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.torlenix.models.TorlenixParcel;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.models.Payment;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.models.StorageRate;

public class HttpResponseObjectDeserializer implements JsonDeserializer<HttpResponseObject> {

    /**
     * These public names are the values callers pass to the constructor; for customer, parcels,
     * rates and stations the same string is also the key of the payload member in the reply.
     */
    public static final String CUSTOMER_DESERIALIZER = "customer";
    public static final String DEFAULT_DESERIALIZER = "default";
    public static final String PARCELS_DESERIALIZER = "parcels";
    public static final String REGISTER_DESERIALIZER = "register";
    public static final String STORAGE_RATE_DESERIALIZER = "rates";
    public static final String SEND_VERIFICATION_DESERIALIZER = "send_verification";
    public static final String VERIFY_DESERIALIZER = "verify";

    /**
     * Fixed at construction, so one instance decodes only one kind of reply; equals is called on
     * it in deserialize, so it must not be null.
     */
    private String dataContent;

    public HttpResponseObjectDeserializer(String dataPartName) {
        super();
        this.dataContent = dataPartName;
    }


    /**
     * The message, warning and error keys are tried in different orders by different branches; see
     * each method for its fallback chain.
     */
    private static final String DEFAULT_ERROR_MESSAGE_ELEMENT = "error";

    private static final String DEFAULT_MESSAGE_ELEMENT = "message";
    private static final String DEFAULT_WARNING_MESSAGE_ELEMENT = "warning";


    /**
     * Read only by deserializeGlobalID, from the top level of the reply rather than from a payload
     * member.
     */
    private static final String DEFAULT_GLOBAL_ID_ELEMENT = "id";
    /**
     * Besides selecting the extend-storage branch, "payment" is also the member read as the
     * Payment payload.
     */
    public static final String ATTEMPT_EXTEND_DATE_DESERIALIZER = "payment";
    public static final String STATIONS_DESERIALIZER = "stations";

    @Override
    public HttpResponseObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Names are compared in order and the first match wins; any unlisted name, including
        // DEFAULT_DESERIALIZER, ends in deserializeDefault, which returns only a message.
        return
                dataContent.equals(CUSTOMER_DESERIALIZER)
                        ? deserializeCustomer(json)
                        : dataContent.equals(PARCELS_DESERIALIZER)
                        ? deserializeParcels(json)
                        : dataContent.equals(STATIONS_DESERIALIZER)
                        ? deserializeStations(json)
                        : dataContent.equals(REGISTER_DESERIALIZER)
                        ? deserializeRegister(json)
                        : dataContent.equals(VERIFY_DESERIALIZER)
                        ? deserializeVerify(json)
                        : dataContent.equals(SEND_VERIFICATION_DESERIALIZER)
                        ? deserializeSendVerification(json)
                        : dataContent.equals(STORAGE_RATE_DESERIALIZER)
                        ? deserializeStorageRates(json)
                        : dataContent.equals(ATTEMPT_EXTEND_DATE_DESERIALIZER)
                        ? deserializeAttemptExtendParcelStorage(json)
                        : deserializeDefault(json);
    }

    /**
     * Unlike the other branches, the message here falls back to the fixed text "Done", and the
     * error key is never consulted.
     */
    private HttpResponseObject deserializeCustomer(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        // The customer payload sits under the member named by dataContent ("customer"), not at the
        // top level.
        JsonObject jsonCustomerObject = jsonObject.getAsJsonObject(dataContent);

        String messageElementString;
        if (messageJsonElement != null && !messageJsonElement.isJsonNull()) {
            messageElementString = messageJsonElement.getAsString();
        } else {
            messageElementString = "Done";
        }
        Customer customer = getCustomerFromJson(jsonCustomerObject);

        HttpResponseObject dataObj = new HttpResponseObject(messageElementString, customer);
        return dataObj;
    }

    /**
     * Verification replies carry no payload, so both this method and deserializeSendVerification
     * reuse the message-only path.
     */
    private HttpResponseObject deserializeVerify(JsonElement json) {
        return deserializeDefault(json);
    }

    private HttpResponseObject deserializeSendVerification(JsonElement json) {
        return deserializeDefault(json);
    }

    private HttpResponseObject deserializeRegister(JsonElement json) {
        return deserializeGlobalID(json);
    }

    private HttpResponseObject deserializeParcels(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        // If "message" is absent or JSON null, the error text becomes the message, so a failed
        // request still yields a readable string.
        if (messageJsonElement == null || messageJsonElement.isJsonNull()) {
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);
        }
        // The member named "parcels" must be present and be an array; an empty array gives an
        // empty list rather than null.
        JsonArray jsonParcelsArray = jsonObject.get(dataContent).getAsJsonArray();

        List<TorlenixParcel> parcelsList = new ArrayList<TorlenixParcel>();

        for (int i = 0; i < jsonParcelsArray.size(); i++) {
            JsonElement arrayElement = jsonParcelsArray.get(i);
            JsonObject jsonParcelObject = arrayElement.getAsJsonObject();

            TorlenixParcel torlenixParcel = getParcelFromJson(jsonParcelObject);
            parcelsList.add(torlenixParcel);
        }

        String message = "Completed";
        // "Completed" is used only when neither lookup found a member, because both "message" and
        // "error" were missing.
        if (messageJsonElement != null) {
            message = messageJsonElement.getAsString();
        }

        HttpResponseObject dataObj = new HttpResponseObject(message, parcelsList);
        return dataObj;
    }

    /**
     * Used for registration. It returns the top-level "id" as a String payload, and it needs
     * either a non-null "message" or an "error" member, since getAsString is called on the result
     * without a null check.
     */
    private HttpResponseObject deserializeGlobalID(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        if (messageJsonElement == null || messageJsonElement.isJsonNull()) {
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);
        }

        String strGlobalID = jsonObject.get(DEFAULT_GLOBAL_ID_ELEMENT).getAsString();

        HttpResponseObject dataObj = new HttpResponseObject(messageJsonElement.getAsString(), strGlobalID);
        return dataObj;
    }

    /**
     * The message is looked up in the order message, warning, error, with each fallback tried only
     * when the previous key is missing or JSON null; at least one must be present.
     */
    private HttpResponseObject deserializeDefault(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        if (messageJsonElement == null || messageJsonElement.isJsonNull()) {
            messageJsonElement = jsonObject.get(DEFAULT_WARNING_MESSAGE_ELEMENT);
        }
        if (messageJsonElement == null || messageJsonElement.isJsonNull()) {
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);
        }

        // No payload is attached, so callers of these reply kinds get null from the data side of
        // the result.
        HttpResponseObject dataObj = new HttpResponseObject(messageJsonElement.getAsString(), null);
        return dataObj;
    }


    /**
     * Follows the same message fallback as parcels, but the payload is a single object under
     * "rates", converted by getRatesFromJson.
     */
    private HttpResponseObject deserializeStorageRates(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        if (messageJsonElement == null || messageJsonElement.isJsonNull())
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);

        JsonObject jsonRatesObject = jsonObject.get(dataContent).getAsJsonObject();

        StorageRate storageRate = getRatesFromJson(jsonRatesObject);

        String message = "Completed";
        if (messageJsonElement != null) {
            message = messageJsonElement.getAsString();
        }

        HttpResponseObject dataObj = new HttpResponseObject(message, storageRate);
        return dataObj;
    }


    /**
     * Decodes the reply to a storage-extension attempt. The "payment" object becomes a Payment,
     * and the message falls back to "error" and then to "Completed".
     */
    private HttpResponseObject deserializeAttemptExtendParcelStorage(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        if (messageJsonElement == null || messageJsonElement.isJsonNull())
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);

        JsonObject jsonPaymentObject = jsonObject.get(dataContent).getAsJsonObject();

        Payment payment = getPaymentFromJson(jsonPaymentObject);
        String message = "Completed";
        if (messageJsonElement != null) {
            message = messageJsonElement.getAsString();
        }

        HttpResponseObject dataObj = new HttpResponseObject(message, payment);
        return dataObj;
    }

    private HttpResponseObject deserializeStations(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement messageJsonElement = jsonObject.get(DEFAULT_MESSAGE_ELEMENT);
        if (messageJsonElement == null || messageJsonElement.isJsonNull())
            messageJsonElement = jsonObject.get(DEFAULT_ERROR_MESSAGE_ELEMENT);

        // The "stations" member must be an array; each element must be an object or
        // getAsJsonObject throws.
        JsonArray jsonStationsArray = jsonObject.get(dataContent).getAsJsonArray();

        List<Station> stationsList = new ArrayList<Station>();

        for (int i = 0; i < jsonStationsArray.size(); i++) {
            JsonElement arrayElement = jsonStationsArray.get(i);
            JsonObject jsonStationObject = arrayElement.getAsJsonObject();

            Station station = getStationFromJson(jsonStationObject);
            stationsList.add(station);
        }

        String message = "Completed";
        if (messageJsonElement != null) {
            message = messageJsonElement.getAsString();
        }

        HttpResponseObject dataObj = new HttpResponseObject(message, stationsList);
        return dataObj;
    }

    /**
     * Only "globalID" and "updatedAt" are required here; other string fields become empty strings
     * when absent, and absent date fields become null dates.
     */
    private TorlenixParcel getParcelFromJson(JsonObject jsonParcelObject) {
        Integer globalID = jsonParcelObject.get("globalID").getAsInt();
        String barcode = getNullAsEmptyString(jsonParcelObject.get("barcode"));
        String status = getNullAsEmptyString(jsonParcelObject.get("status"));
        String location = getNullAsEmptyString(jsonParcelObject.get("location"));
        String stationID = getNullAsEmptyString(jsonParcelObject.get("stationID"));
        String company = getNullAsEmptyString(jsonParcelObject.get("company"));
        String companyLogo = getNullAsEmptyString(jsonParcelObject.get("companyLogo"));
        // A missing "returnable" flag defaults to true; pastCollectByTime below follows the same
        // rule.
        Boolean returnable = true;
        if (jsonParcelObject.get("returnable") != null) {
            returnable = jsonParcelObject.get("returnable").getAsBoolean();
        }
        Date deliveryTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelObject.get("deliveryTime")));
        Date collectByTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelObject.get("collectByTime")));
        Date collectionTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelObject.get("collectionTime")));
        Boolean pastCollectByTime = true;
        if (jsonParcelObject.get("pastCollectByTime") != null) {
            pastCollectByTime = jsonParcelObject.get("pastCollectByTime").getAsBoolean();
        }
        // Unlike the other times, updatedAt skips the empty-string guard, so it must be present
        // and not JSON null.
        Date lastUpdateTime = convertStringTimestampToDate(jsonParcelObject.get("updatedAt").getAsString());

        return new TorlenixParcel(globalID, barcode, status, location, stationID, company, returnable, deliveryTime, collectByTime, collectionTime, pastCollectByTime, lastUpdateTime, companyLogo);
    }

    /**
     * globalID, credits, tester, duplicated, activated, accessLevel and banned are read directly
     * and must be present; the remaining fields tolerate absence via getNullAsEmptyString.
     */
    private Customer getCustomerFromJson(JsonObject jsonCustomerObject) {

        Integer globalID = jsonCustomerObject.get("globalID").getAsInt();
        String hashID = getNullAsEmptyString(jsonCustomerObject.get("hashID"));
        String name = getNullAsEmptyString(jsonCustomerObject.get("name"));
        String phoneVerified = getNullAsEmptyString(jsonCustomerObject.get("phoneVerified"));
        Integer credits = jsonCustomerObject.get("credits").getAsInt();
        Boolean tester = jsonCustomerObject.get("tester").getAsBoolean();
        String collectionCode = getNullAsEmptyString(jsonCustomerObject.get("collectionCode"));
        String phone = getNullAsEmptyString(jsonCustomerObject.get("phone"));
        String email = getNullAsEmptyString(jsonCustomerObject.get("email"));
        Boolean duplicated = jsonCustomerObject.get("duplicated").getAsBoolean();
        Date birthDate = convertStringTimestampToDate(getNullAsEmptyString(jsonCustomerObject.get("birthDate")));
        String gender = getNullAsEmptyString(jsonCustomerObject.get("gender"));
        String address = getNullAsEmptyString(jsonCustomerObject.get("address"));
        String postalCode = getNullAsEmptyString(jsonCustomerObject.get("postalCode"));
        Date lastUpdateTime = convertStringTimestampToDate(getNullAsEmptyString(jsonCustomerObject.get("lastUpdateTime")));
        Date lastActivityTime = convertStringTimestampToDate(getNullAsEmptyString(jsonCustomerObject.get("lastActivityTime")));
        Date createdTime = convertStringTimestampToDate(getNullAsEmptyString(jsonCustomerObject.get("createdTime")));
        Boolean activated = jsonCustomerObject.get("activated").getAsBoolean();
        // toString yields the raw JSON text, not getAsString, so a JSON string such as "admin"
        // keeps its surrounding quotes while a number 2 becomes "2".
        String accessLevel = jsonCustomerObject.get("accessLevel").toString();
        Boolean banned = jsonCustomerObject.get("banned").getAsBoolean();
        String language = getNullAsEmptyString(jsonCustomerObject.get("language"));
        String userType = getNullAsEmptyString(jsonCustomerObject.get("userType"));

        return new Customer(globalID, hashID, name, phoneVerified, credits, tester, collectionCode, phone, email, duplicated, birthDate, gender, address, postalCode, lastUpdateTime, lastActivityTime, createdTime, activated, accessLevel, banned, language, userType);
    }

    private StorageRate getRatesFromJson(JsonObject jsonObject) {
        // Rates arrive as whole integers under the keys "1", "3" and "7" and are divided by 100.0,
        // so 150 becomes 1.5.
        Double oneDay = jsonObject.get("1").getAsInt() / 100.0;
        Double threeDay = jsonObject.get("3").getAsInt() / 100.0;
        Double sevenDay = jsonObject.get("7").getAsInt() / 100.0;

        return new StorageRate(oneDay, threeDay, sevenDay);
    }

    private Payment getPaymentFromJson(JsonObject jsonParcelPayment) {
        int globalID = jsonParcelPayment.get("globalID").getAsInt();
        int customerID = jsonParcelPayment.get("customerID").getAsInt();
        // "parcelIDs" and "amounts" are each read as a single integer despite their plural names.
        int parcelID = jsonParcelPayment.get("parcelIDs").getAsInt();
        int amount = jsonParcelPayment.get("amounts").getAsInt();
        int creditsUsed = jsonParcelPayment.get("creditsUsed").getAsInt();
        Date createdTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelPayment.get("createdTime")));
        boolean verified = jsonParcelPayment.get("verified").getAsBoolean();
        Date paidTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelPayment.get("paidTime")));
        Date cancelTime = convertStringTimestampToDate(getNullAsEmptyString(jsonParcelPayment.get("cancelTime")));
        String payPalPaymentID = getNullAsEmptyString(jsonParcelPayment.get("payPalPaymentID"));
        String payPalTxnID = getNullAsEmptyString(jsonParcelPayment.get("payPalTxnID"));
        int totalAmount = jsonParcelPayment.get("totalAmount").getAsInt();

        return new Payment(globalID, customerID, parcelID, amount, creditsUsed, createdTime, verified, paidTime, cancelTime, payPalPaymentID, payPalTxnID, totalAmount);
    }

    private Station getStationFromJson(JsonObject jsonStation) {
        int globalID = jsonStation.get("globalID").getAsInt();
        String hashID = getNullAsEmptyString(jsonStation.get("hashID"));
        String name = getNullAsEmptyString(jsonStation.get("name"));
        String formattedName = getNullAsEmptyString(jsonStation.get("formattedName"));
        String address = getNullAsEmptyString(jsonStation.get("address"));
        // The address may contain HTML line breaks, which are turned into newline characters
        // before the Station is built.
        address = replaceBrWithNewLine(address);
        String postalCode = getNullAsEmptyString(jsonStation.get("postalCode"));
        String zone = getNullAsEmptyString(jsonStation.get("zone"));
        String directions = getNullAsEmptyString(jsonStation.get("directions"));
        String type = getNullAsEmptyString(jsonStation.get("type"));
        Double latitude = jsonStation.get("latitude").getAsDouble();
        Double longitude = jsonStation.get("longitude").getAsDouble();

        return new Station(globalID, hashID, name, formattedName, address, postalCode, zone, directions, type, latitude, longitude);
    }

    /**
     * Missing members and JSON null both map to ""; other values go through getAsString, so a
     * number 5 becomes "5". This empty string is what later makes convertStringTimestampToDate
     * return null.
     */
    private String getNullAsEmptyString(JsonElement jsonElement) {
        return jsonElement == null ?
                "" :
                jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
    }

    /**
     * Package-private. Null or empty input returns null. A string of digits is read as epoch
     * seconds and multiplied by 1000, so "1500000000" becomes 1500000000000 ms.
     */
    Date convertStringTimestampToDate(String strTimeStamp) {

        Date date = null;

        if (strTimeStamp != null && !strTimeStamp.equals("")) {
            try {
                Long timeStamp = Long.parseLong(strTimeStamp);
                date = new Date(timeStamp * 1000);
            } catch (Exception e) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    date = df.parse(strTimeStamp);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    // DateFormat.parse reads only a leading match, so a string that fails the
                    // first pattern but starts with a date (for example one without milliseconds)
                    // yields that day at midnight in the default time zone.
                    df = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        date = df.parse(strTimeStamp);
                    } catch (ParseException e3) {
                        // When every format fails, the stack traces are printed and null is
                        // returned rather than an exception being thrown.
                        e3.printStackTrace();
                    }
                }
            }
        }
        return date;
    }

    private String replaceBrWithNewLine(String str) {
        // The double break is replaced first, so "a<br><br>b" becomes "a\nb"; reversing the two
        // steps would produce two newlines instead.
        String modifiedStr = str.replace("<br><br>", "\n");
        modifiedStr = modifiedStr.replace("<br>", "\n");
        return modifiedStr;
    }


}
