package sg.com.torlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.com.torlenix.activities.BaseNavMenuActivity;
import sg.com.torlenix.activities.LoginActivity;
import sg.com.torlenix.adapters.LocationsViewAdapter;
import sg.com.torlenix.adapters.ParcelsHistoryViewAdapter;
import sg.com.torlenix.adapters.ParcelsViewAdapter;
import sg.com.torlenix.fragments.LocationsFragment;
import sg.com.torlenix.fragments.NavFragment;
import sg.com.torlenix.fragments.ProfileFragment;
import sg.com.torlenix.fragments.parcel.ParcelDetailsFragment;
import sg.com.torlenix.fragments.parcel.ParcelPayPalFragment;
import sg.com.torlenix.fragments.parcel.ParcelPaymentsFragment;
import sg.com.torlenix.fragments.parcel.ParcelsFragment;
import sg.com.torlenix.fragments.parcel.QRCodeFragment;
import sg.com.torlenix.fragments.parcel.history.ParcelHistoryDetailsFragment;
import sg.com.torlenix.fragments.parcel.history.ParcelHistoryFragment;
import sg.com.torlenix.fragments.parcel.history.QRCodeHistoryFragment;
import sg.com.torlenix.fragments.torlenix_address.TorlenixAddressFragment;
import sg.com.torlenix.helpers.SessionManager;
import stubs.CustomerApiServer;

public class MainScreenTest extends ServerTest {
    private BaseNavMenuActivity start() {
        saveLogin();
        BaseNavMenuActivity activity = Robolectric.buildActivity(BaseNavMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(BaseNavMenuActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.nav_content_container);
    }

    private static void openSection(BaseNavMenuActivity activity, int section) {
        ListView menu = (ListView) activity.findViewById(R.id.nav_menu);
        menu.performItemClick(null, section, section);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(BaseNavMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(BaseNavMenuActivity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /** Waits for the parcels list and the stations it looks up, and taps the parcel with the barcode. */
    private static void openParcel(BaseNavMenuActivity activity, String barcode) {
        RecyclerView parcels = list(activity, R.id.parcelsList);
        Fragment fragment = shown(activity);
        waitFor(() -> parcels.getAdapter() != null && parcels.getAdapter().getItemCount() > 0 && stationsLoaded(fragment));
        for (int i = 0; i < parcels.getAdapter().getItemCount(); i++) {
            Object adapter = parcels.getAdapter();
            String code = adapter instanceof ParcelsViewAdapter ? ((ParcelsViewAdapter) adapter).getItemAt(i).getBarcode()
                    : ((ParcelsHistoryViewAdapter) adapter).getItemAt(i).getBarcode();
            if (code.equals(barcode)) {
                clickRow(parcels, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("No parcel " + barcode);
    }

    private static boolean stationsLoaded(Fragment fragment) {
        try {
            Field stations = fragment.getClass().getDeclaredField("mListOfStations");
            stations.setAccessible(true);
            return stations.get(fragment) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForDetails(BaseNavMenuActivity activity) {
        RecyclerView details = list(activity, R.id.parcelDetailsList);
        waitFor(() -> details.getVisibility() == View.VISIBLE);
        row(details, 3);
    }

    @Test
    public void navigationShowsEachSectionWithItsTitle() {
        BaseNavMenuActivity activity = start();
        assertTrue(shown(activity) instanceof ParcelsFragment);
        assertEquals("Parcels", activity.getActionBar().getTitle());
        assertEquals(7, ((ListView) activity.findViewById(R.id.nav_menu)).getCount());
        for (int section = 0; section < 7; section++) {
            openSection(activity, section);
            assertEquals(BaseNavMenuActivity.SECTIONS[section], activity.getActionBar().getTitle());
            assertEquals(((NavFragment) shown(activity)).getFragmentTitle(), activity.getActionBar().getTitle());
            if (section == BaseNavMenuActivity.SECTION_TORLENIX_ADDRESS) {
                waitFor(() -> text(activity, R.id.torlenix_address_co_code).equals("Select a station to get your code"));
            } else if (section == BaseNavMenuActivity.SECTION_PROFILE) {
                waitFor(() -> text(activity, R.id.profile_name).equals("Alice Tan"));
            }
        }

        openSection(activity, 0);
        openParcel(activity, "SG100101");
        assertTrue(shown(activity) instanceof ParcelDetailsFragment);
        assertEquals("Parcel Details", activity.getActionBar().getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof ParcelsFragment);
        assertEquals("Parcels", activity.getActionBar().getTitle());
    }

    @Test
    public void newUserStartsOnTheTorlenixAddress() {
        SessionManager.getInstance().setNewUserStatus(true);
        BaseNavMenuActivity activity = start();
        assertTrue(shown(activity) instanceof TorlenixAddressFragment);
        assertEquals("My Torlenix Address", activity.getActionBar().getTitle());
    }

    @Test
    public void parcelsListNewestFirstAndEmptyWhenNone() {
        BaseNavMenuActivity activity = start();
        RecyclerView parcels = list(activity, R.id.parcelsList);
        waitFor(() -> parcels.getAdapter() != null);
        ParcelsViewAdapter adapter = (ParcelsViewAdapter) parcels.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("SG100103", adapter.getItemAt(0).getBarcode());
        assertEquals("SG100101", adapter.getItemAt(1).getBarcode());
        assertEquals("SG100102", adapter.getItemAt(2).getBarcode());

        stubs.customerApi.parcels.clear();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, parcels.getVisibility());
    }

    @Test
    public void parcelDetailsShowItsStationOrThePlaceholder() {
        BaseNavMenuActivity activity = start();
        openParcel(activity, "SG100101");
        waitForDetails(activity);
        assertEquals(4, list(activity, R.id.parcelDetailsList).getAdapter().getItemCount());
        waitFor(() -> activity.findViewById(R.id.parcel_station_location) != null);
        assertEquals("1 Orchard Road\n#B1-01", text(activity, R.id.parcel_station_location));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_button_collect_parcel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_button_payment).getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openParcel(activity, "SG100103");
        waitForDetails(activity);
        assertEquals("No map to show as not in a station", text(activity, R.id.parcel_station_directions));
    }

    @Test
    public void parcelDetailsRefreshAndTheMapCardOpenTheStation() {
        BaseNavMenuActivity activity = start();
        openParcel(activity, "SG100102");
        waitForDetails(activity);
        assertEquals("Please Make Payment", text(activity, R.id.parcel_time_left));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_button_payment).getVisibility());

        stubs.customerApi.parcels.get(102).collectByTime += 86400 * 3;
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> activity.findViewById(R.id.custom_button_collect_parcel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.custom_button_payment).getVisibility());

        clickRow(list(activity, R.id.parcelDetailsList), 3);
        assertEquals(TorlenixAddressFragment.class, shown(activity).getClass());
        waitFor(() -> text(activity, R.id.torlenix_address_co_code).equals("S2B-C7K2"));
    }

    @Test
    public void collectShowsTheCollectionQrCode() {
        BaseNavMenuActivity activity = start();
        openParcel(activity, "SG100101");
        waitForDetails(activity);
        clickRow(list(activity, R.id.parcelDetailsList), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof QRCodeFragment);
        ImageView qr = (ImageView) activity.findViewById(R.id.qr_image);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, qr.getVisibility());

        activity.findViewById(R.id.button_QR_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof ParcelsFragment);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    private ParcelPaymentsFragment openPayments(BaseNavMenuActivity activity) {
        return openPayments(activity, "$ 2.00");
    }

    private ParcelPaymentsFragment openPayments(BaseNavMenuActivity activity, String subtotal) {
        openParcel(activity, "SG100102");
        waitForDetails(activity);
        activity.findViewById(R.id.custom_button_payment).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ParcelPaymentsFragment payments = (ParcelPaymentsFragment) shown(activity);
        RecyclerView rows = list(activity, R.id.parcelPaymentsList);
        waitFor(() -> activity.findViewById(R.id.payments_subtotalDetails) != null && text(activity, R.id.payments_subtotalDetails).equals(subtotal));
        return payments;
    }

    private static void pick(BaseNavMenuActivity activity, int row, int item) {
        clickRow(list(activity, R.id.parcelPaymentsList), row);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void extendStorageWithCreditsPaysAndExtends() {
        BaseNavMenuActivity activity = start();
        openPayments(activity);
        TextView creditsTitle = (TextView) row(list(activity, R.id.parcelPaymentsList), 1).findViewById(R.id.payments_contextTitle);
        assertEquals("Redeem Credits (Remaining: $15): ", creditsTitle.getText().toString());

        pick(activity, 0, 1);
        assertEquals("$ 5.00", text(activity, R.id.payments_subtotalDetails));
        pick(activity, 1, 5);
        assertEquals("- $ 5.00", text(activity, R.id.payments_discountDetails));
        assertEquals("$ 0.00", text(activity, R.id.payments_totalDetails));
        assertEquals("Pay with Credits", text(activity, R.id.button_pay));

        long collectBy = stubs.customerApi.parcels.get(102).collectByTime;
        activity.findViewById(R.id.button_pay).performClick();
        waitFor(() -> shown(activity) instanceof ParcelsFragment);
        assertEquals(1000, stubs.customerApi.customerByEmail(EMAIL).credits);
        assertTrue(stubs.customerApi.parcels.get(102).collectByTime >= collectBy + 3 * 86400);
    }

    @Test
    public void extendStorageBeyondCreditsGoesToPayPalAndStaysUnpaid() {
        BaseNavMenuActivity activity = start();
        openPayments(activity);
        pick(activity, 0, 2);
        pick(activity, 1, 4);
        assertEquals("$ 6.00", text(activity, R.id.payments_totalDetails));
        assertEquals("Pay with PayPal\u2122", text(activity, R.id.button_pay));

        activity.findViewById(R.id.button_pay).performClick();
        waitFor(() -> shown(activity) instanceof ParcelPayPalFragment);
        assertEquals(6 * 100, stubs.customerApi.payments.get(0).get("totalAmount").getAsInt());
        assertFalse(stubs.customerApi.payments.get(0).get("verified").getAsBoolean());
        assertEquals(1500, stubs.customerApi.customerByEmail(EMAIL).credits);

        shadowOf(activity).clickMenuItem(R.id.action_paypal_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ParcelsFragment);
    }

    /** Opens the credits dialog and gives the largest amount it offers. */
    private static int creditsOffered(BaseNavMenuActivity activity) {
        clickRow(list(activity, R.id.parcelPaymentsList), 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int largest = shadowOf(dialog).getItems().length - 1;
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return largest;
    }

    @Test
    public void creditsAreCappedAtTheRoundedUpSubtotalOrTheBalance() {
        stubs.customerApi.rates.addProperty("1", 250);
        stubs.customerApi.customerByEmail(EMAIL).credits = 500;
        BaseNavMenuActivity activity = start();
        openPayments(activity, "$ 2.50");
        assertEquals(3, creditsOffered(activity));
        pick(activity, 1, 3);
        assertEquals("- $ 3.00", text(activity, R.id.payments_discountDetails));
        assertEquals("$ 0.00", text(activity, R.id.payments_totalDetails));
        assertEquals("Pay with Credits", text(activity, R.id.button_pay));

        pick(activity, 0, 2);
        assertEquals("$ 0", ((TextView) row(list(activity, R.id.parcelPaymentsList), 1).findViewById(R.id.payments_contextDetails)).getText().toString());
        assertEquals("$ 10.00", text(activity, R.id.payments_subtotalDetails));
        assertEquals("$ 10.00", text(activity, R.id.payments_totalDetails));
        assertEquals(5, creditsOffered(activity));
    }

    @Test
    public void historyListsCollectedParcelsNewestFirstWithStatusColours() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_PARCEL_HISTORY);
        RecyclerView parcels = list(activity, R.id.parcelsList);
        waitFor(() -> parcels.getAdapter() != null);
        ParcelsHistoryViewAdapter adapter = (ParcelsHistoryViewAdapter) parcels.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("SG100201", adapter.getItemAt(0).getBarcode());
        clickRow(parcels, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof ParcelHistoryDetailsFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        RecyclerView again = list(activity, R.id.parcelsList);
        waitFor(() -> again.getAdapter() != null);
        TextView collected = (TextView) row(again, 0).findViewById(R.id.parcel_status);
        assertEquals(activity.getResources().getColor(R.color.app_grey_darker2), collected.getCurrentTextColor());
        TextView returned = (TextView) row(again, 1).findViewById(R.id.parcel_status);
        assertEquals("Returned", returned.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.app_blue), returned.getCurrentTextColor());
    }

    @Test
    public void returnShowsTheReturnQrCodeAndRefreshFollowsTheServer() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_PARCEL_HISTORY);
        openParcel(activity, "SG100201");
        waitForDetails(activity);
        View returnButton = activity.findViewById(R.id.custom_button_collect_parcel);
        assertEquals(View.VISIBLE, returnButton.getVisibility());
        returnButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof QRCodeHistoryFragment);
        ImageView qr = (ImageView) activity.findViewById(R.id.qr_image);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.button_history_QR_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof ParcelHistoryDetailsFragment);

        stubs.customerApi.parcels.get(201).status = "Returning";
        waitForDetails(activity);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> activity.findViewById(R.id.custom_button_collect_parcel).getVisibility() == View.GONE);
        TextView status = (TextView) row(list(activity, R.id.parcelDetailsList), 0).findViewById(R.id.parcel_status);
        assertEquals("Returning", status.getText().toString());
    }

    @Test
    public void locationsListCustomerStationsAndOpenTheAddress() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_LOCATIONS);
        RecyclerView stations = list(activity, R.id.locationsList);
        waitFor(() -> stations.getAdapter() != null);
        LocationsViewAdapter adapter = (LocationsViewAdapter) stations.getAdapter();
        assertEquals(2, adapter.getItemCount());
        View tampines = row(stations, 1);
        assertEquals("Tampines Station", ((TextView) tampines.findViewById(R.id.station_name)).getText().toString());
        assertEquals("4 Tampines Central\nLevel 1", ((TextView) tampines.findViewById(R.id.station_address)).getText().toString());
        assertEquals("Level 1, beside the lift lobby", ((TextView) tampines.findViewById(R.id.station_details)).getText().toString());
        clickRow(stations, 1);

        assertTrue(shown(activity) instanceof TorlenixAddressFragment);
        assertEquals("My Torlenix Address", activity.getActionBar().getTitle());
        waitFor(() -> text(activity, R.id.torlenix_address_co_code).equals("S2B-C7K2"));
        assertEquals("Torlenix @ Tampines", text(activity, R.id.torlenix_address_selected));
        assertEquals("Tampines Station\nLevel 1, beside the lift lobby", text(activity, R.id.torlenix_address_torlenix_address));
    }

    @Test
    public void torlenixAddressSelectsAStationAndShowsStationErrors() {
        SessionManager.getInstance().setNewUserStatus(true);
        saveLogin();
        ActivityController<BaseNavMenuActivity> controller = Robolectric.buildActivity(BaseNavMenuActivity.class).setup();
        BaseNavMenuActivity activity = controller.get();
        waitFor(() -> text(activity, R.id.torlenix_address_user_name).equals("Alice Tan"));
        assertEquals("No Station Selected", text(activity, R.id.torlenix_address_selected));
        assertEquals("91234567", text(activity, R.id.torlenix_address_phone_number));
        assertEquals(TorlenixAddressFragment.DEFAULT_HQ_ADDRESS, text(activity, R.id.torlenix_address_hq_address));

        activity.findViewById(R.id.torlenix_address_select_address_row).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("S1A-C7K2", text(activity, R.id.torlenix_address_co_code));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        BaseNavMenuActivity recreated = controller.recreate().get();
        waitFor(() -> text(recreated, R.id.torlenix_address_co_code).equals("S1A-C7K2"));

        stubs.server.createContext("/integration-api/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        openSection(recreated, BaseNavMenuActivity.SECTION_TORLENIX_ADDRESS);
        waitFor(() -> text(recreated, R.id.torlenix_address_selected).equals("Could not retrieve stations from server"));
        assertEquals("Error retrieving Data", text(recreated, R.id.torlenix_address_co_code));
    }

    @Test
    public void profileShowsTheCustomerAndLogsOut() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_PROFILE);
        waitFor(() -> text(activity, R.id.profile_name).equals("Alice Tan"));
        assertEquals("$ 15", text(activity, R.id.profile_credits));
        assertEquals("91234567", text(activity, R.id.profile_phone_number));
        assertEquals("Activated", text(activity, R.id.profile_authorized));

        stubs.stop();
        activity.findViewById(R.id.logout_row).performClick();
        waitFor(() -> activity.findViewById(R.id.profile_view).getVisibility() == View.VISIBLE);
        assertEquals(sg.com.torlenix.sync.APIManager.CANNOT_CONTACT_SERVER, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(SessionManager.getInstance().hasActiveSession());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_PROFILE);
        waitFor(() -> text(activity, R.id.profile_name).equals("Alice Tan"));
        activity.findViewById(R.id.logout_row).performClick();
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SessionManager.getInstance().hasActiveSession());
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
    }

    /** The server holds each answer on the path until release opens; the latch returned opens at the first request. */
    private CountDownLatch holdAnswers(String path, CountDownLatch release) {
        CountDownLatch asked = new CountDownLatch(1);
        stubs.server.createContext(path, exchange -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            stubs.customerApi.handle(exchange);
        });
        return asked;
    }

    @Test
    public void answersArrivingAfterTheScreenIsLeftAreDropped() {
        BaseNavMenuActivity activity = start();
        CountDownLatch customerHeld = new CountDownLatch(1);
        holdAnswers("/customer-api/getSessionCustomer", customerHeld);
        openSection(activity, BaseNavMenuActivity.SECTION_PROFILE);
        TextView profileName = (TextView) activity.findViewById(R.id.profile_name);
        openSection(activity, BaseNavMenuActivity.SECTION_SETTINGS);
        customerHeld.countDown();
        waitFor(() -> profileName.getText().toString().equals("Alice Tan") && list(activity, R.id.settingsList).getAdapter() != null);

        CountDownLatch stationsHeld = new CountDownLatch(1);
        CountDownLatch stationsAsked = holdAnswers("/integration-api/getStations", stationsHeld);
        openSection(activity, BaseNavMenuActivity.SECTION_TORLENIX_ADDRESS);
        waitFor(() -> stationsAsked.getCount() == 0);
        TextView addressName = (TextView) activity.findViewById(R.id.torlenix_address_user_name);
        openSection(activity, BaseNavMenuActivity.SECTION_PROFILE);
        stationsHeld.countDown();
        waitFor(() -> addressName.getText().toString().equals("Alice Tan") && text(activity, R.id.profile_name).equals("Alice Tan"));

        CountDownLatch logoutHeld = new CountDownLatch(1);
        holdAnswers("/customer-api/logout", logoutHeld);
        activity.findViewById(R.id.logout_row).performClick();
        openSection(activity, BaseNavMenuActivity.SECTION_SETTINGS);
        logoutHeld.countDown();
        waitFor(() -> "Logged out.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void editRow(BaseNavMenuActivity activity, int row, String... values) {
        clickRow(list(activity, R.id.settingsList), row);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            EditText field = (EditText) (form instanceof EditText ? form : ((LinearLayout) form).getChildAt(i));
            field.setText(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChangeNameEmailAndPassword() {
        BaseNavMenuActivity activity = start();
        openSection(activity, BaseNavMenuActivity.SECTION_SETTINGS);
        RecyclerView rows = list(activity, R.id.settingsList);
        waitFor(() -> rows.getAdapter() != null);
        CustomerApiServer.Customer alice = stubs.customerApi.customerByEmail(EMAIL);

        editRow(activity, 0, "Alice Lee");
        waitFor(() -> ((TextView) row(rows, 0).findViewById(R.id.settings_details)).getText().toString().equals("Alice Lee"));

        editRow(activity, 2, "newpass1", "newpass2");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals(PASSWORD, alice.password);
        editRow(activity, 2, "newpass1", "newpass1");
        waitFor(() -> "Password Changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", alice.password);
        assertEquals("Alice Lee", alice.name);
        assertEquals("newpass1", SessionManager.getInstance().getPassword());

        editRow(activity, 1, "alice.lee@example.com");
        waitFor(() -> "Email Changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice.lee@example.com", alice.email);
        assertEquals("alice.lee@example.com", SessionManager.getInstance().getUsername());
    }

    @Test
    public void withoutConnectionTheParcelsAreNotRequested() {
        dropConnection();
        BaseNavMenuActivity activity = start();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(list(activity, R.id.parcelsList).getAdapter());
        assertNotNull(shown(activity));
    }
}
