/*
 * Checks that HttpResponseObjectDeserializer, built with a response name, turns each named JSON
 * response into a message plus a typed object. Each test parses JSON through the parse helper and
 * reads the result back through the model getters. Required fields that are missing must fail with
 * NullPointerException, not produce half-filled objects.
 */
package sg.com.torlenix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import sg.com.torlenix.models.Customer;
import sg.com.torlenix.models.Payment;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.models.StorageRate;
import sg.com.torlenix.models.TorlenixParcel;

public class HttpResponseObjectDeserializerTest {

    /** Parses the JSON, written with single quotes, as the named response. */
    private static HttpResponseObject parse(String name, String json) {
        // Single quotes are swapped for double quotes before parsing so the test JSON needs no
        // escaping, which means no test string can hold a literal apostrophe.
        return new GsonBuilder().registerTypeAdapter(HttpResponseObject.class, new HttpResponseObjectDeserializer(name))
                .serializeNulls().create().fromJson(json.replace('\'', '"'), HttpResponseObject.class);
    }

    @Test
    public void defaultMessageFallsBackToWarningThenError() {
        // For these names the message comes from message, then warning, then error, and a null
        // message counts as absent, as the verify case shows.
        assertEquals("m", parse("default", "{'message':'m','warning':'w','error':'e'}").getMessage());
        assertEquals("w", parse("verify", "{'message':null,'warning':'w','error':'e'}").getMessage());
        assertEquals("e", parse("send_verification", "{'error':'e'}").getMessage());
        // A name the deserializer does not know still yields the message but drops the payload, so
        // obj is null.
        HttpResponseObject unknown = parse("unknown", "{'message':'m','customer':{}}");
        assertEquals("m", unknown.getMessage());
        assertNull(unknown.getObj());
        // With none of message, warning or error present the parse throws rather than returning an
        // empty message.
        assertThrows(NullPointerException.class, () -> parse("default", "{'status':1}"));
    }

    @Test
    public void registerReadsTheTopLevelIdAndNeedsAMessage() {
        // When message is absent, register takes its message from error and returns the top-level
        // numeric id as the string "42"; leaving out the id or every message field throws.
        HttpResponseObject registered = parse("register", "{'error':'Created','id':42}");
        assertEquals("Created", registered.getMessage());
        assertEquals("42", registered.getObj());
        assertThrows(NullPointerException.class, () -> parse("register", "{'message':'Created'}"));
        assertThrows(NullPointerException.class, () -> parse("register", "{'id':42}"));
    }

    /**
     * Holds the customer fields used below: name is null to show it becomes an empty string, and
     * credits is removed further down to show a missing required field throws.
     */
    private static final String CUSTOMER = "'globalID':7,'name':null,'credits':1500,'tester':false,"
            + "'duplicated':false,'activated':true,'accessLevel':3,'banned':false";

    @Test
    public void customerSaysDoneWithoutAMessageAndNeedsItsRequiredFields() {
        HttpResponseObject response = parse("customer", "{'customer':{" + CUSTOMER + "}}");
        assertEquals("Done", response.getMessage());
        Customer customer = (Customer) response.getObj();
        assertEquals(Integer.valueOf(1500), customer.getCredits());
        assertEquals("", customer.getName());
        // A customer response reports Done even when an error field is present.
        assertEquals("Done", parse("customer", "{'error':'e','customer':{" + CUSTOMER + "}}").getMessage());
        assertThrows(NullPointerException.class,
                () -> parse("customer", "{'customer':{" + CUSTOMER.replace("'credits':1500,", "") + "}}"));
        assertThrows(NullPointerException.class, () -> parse("customer", "{'message':'m'}"));
    }

    @Test
    public void parcelsReadEachTimeFormAndTheirDefaults() throws Exception {
        // The time fields come in several forms: updatedAt as epoch seconds in a string or as a
        // bare date, deliveryTime as ISO-8601 with an offset, collectByTime as a bare date, and an
        // unreadable collectionTime.
        HttpResponseObject response = parse("parcels", "{'error':'Partial','parcels':["
                + "{'globalID':1,'barcode':'SG1','updatedAt':'1500000000','deliveryTime':'2026-12-01T09:00:00.000+0800',"
                + "'collectByTime':'2026-12-03','collectionTime':'soon'},"
                + "{'globalID':2,'status':null,'updatedAt':'2026-12-01','returnable':false,'pastCollectByTime':false}]}");
        assertEquals("Partial", response.getMessage());
        List<?> parcels = (List<?>) response.getObj();
        TorlenixParcel first = (TorlenixParcel) parcels.get(0);
        // Epoch seconds are scaled to milliseconds, so 1500000000 becomes 1500000000000.
        assertEquals(1500000000000L, first.getLastUpdateTime().getTime());
        SimpleDateFormat readable = new SimpleDateFormat("dd MMM yyyy, h:mm a");
        // 1796086800000 ms is 2026-12-01 01:00 UTC, the same instant as 09:00 at +0800, so the
        // offset must be honoured; the expected text is formatted in the JVM's zone, so the test
        // passes in any zone.
        assertEquals(readable.format(new java.util.Date(1796086800000L)), first.getDeliveryTimeString());
        assertEquals(readable.format(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-03")), first.getCollectByTimeString());
        // An unparsable time gives an empty display string rather than an exception.
        assertEquals("", first.getCollectionTimeString());
        // The first parcel carries neither returnable nor pastCollectByTime, yet both must read as
        // true.
        assertTrue(first.getReturnable());
        assertTrue(first.hasExpired());

        TorlenixParcel second = (TorlenixParcel) parcels.get(1);
        // A null status becomes an empty string, and flags sent as false stay false.
        assertEquals("", second.getStatus());
        assertFalse(second.getReturnable());
        assertFalse(second.hasExpired());

        // An empty parcel list with no message fields reports Completed, and a parcel with only
        // globalID, or a response without the parcels key, throws.
        assertEquals("Completed", parse("parcels", "{'parcels':[]}").getMessage());
        assertThrows(NullPointerException.class, () -> parse("parcels", "{'message':'m','parcels':[{'globalID':3}]}"));
        assertThrows(NullPointerException.class, () -> parse("parcels", "{'message':'m'}"));
    }

    @Test
    public void stationsTurnLineBreakTagsIntoNewLines() {
        // Repeated <br> tags collapse into one newline, so A<br><br>B<br>C becomes A, B and C on
        // three lines.
        HttpResponseObject response = parse("stations", "{'stations':[{'globalID':1,'address':'A<br><br>B<br>C',"
                + "'type':'Testing','latitude':1.3,'longitude':103.8}]}");
        assertEquals("Completed", response.getMessage());
        Station station = (Station) ((List<?>) response.getObj()).get(0);
        assertEquals("A\nB\nC", station.getAddress());
        assertEquals("Testing", station.getType());
        assertThrows(NullPointerException.class,
                () -> parse("stations", "{'stations':[{'globalID':1,'latitude':1.3}]}"));
    }

    @Test
    public void ratesArriveInCentsAndNeedAllThreeDays() {
        // Rates arrive in cents under the keys 1, 3 and 7 and are divided by 100, so 250 gives 2.5
        // and 1000 gives 10.0; leaving out key 7 throws.
        StorageRate rates = (StorageRate) parse("rates", "{'message':'ok','rates':{'1':250,'3':500,'7':1000}}").getObj();
        assertEquals(2.5, rates.getOneDay(), 0);
        assertEquals(10.0, rates.getSevenDays(), 0);
        assertThrows(NullPointerException.class, () -> parse("rates", "{'rates':{'1':250,'3':500}}"));
    }

    @Test
    public void paymentTakesASingleParcelAndAmount() {
        // createdTime is epoch seconds in a string, and paidTime is absent, so getPaidTime is
        // null; getTotalAmount returns the totalAmount field, 200, not the parcel amount of 500.
        String payment = "'globalID':9,'customerID':7,'creditsUsed':300,'verified':false,'totalAmount':200,'createdTime':'1500000000'";
        // The one-element parcelIDs and amounts arrays are read as a single parcel id and a single
        // amount; two elements fail with JsonSyntaxException.
        Payment single = (Payment) parse("payment", "{'payment':{" + payment + ",'parcelIDs':[102],'amounts':[500]}}").getObj();
        assertEquals(102, single.getParcelID());
        assertEquals(500, single.getAmount());
        assertEquals(200, single.getTotalAmount());
        assertNull(single.getPaidTime());
        assertThrows(JsonSyntaxException.class,
                () -> parse("payment", "{'payment':{" + payment + ",'parcelIDs':[101,102],'amounts':[500,500]}}"));
    }
}
