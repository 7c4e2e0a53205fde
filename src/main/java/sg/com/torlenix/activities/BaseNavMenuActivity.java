package sg.com.torlenix.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrolor.mobihelp.Mobihelp;

import sg.com.torlenix.R;
import sg.com.torlenix.fragments.ContactUsFragment;
import sg.com.torlenix.fragments.LocationsFragment;
import sg.com.torlenix.fragments.NavDetailsFragment;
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
import sg.com.torlenix.fragments.settings.SettingsFragment;
import sg.com.torlenix.fragments.torlenix_address.TorlenixAddressFragment;
import sg.com.torlenix.helpers.SessionManager;
import sg.com.torlenix.models.Customer;
import sg.com.torlenix.models.Station;
import sg.com.torlenix.models.TorlenixParcel;

/**
 * The main screen: a navigation menu of the sections, each a {@link NavFragment} whose title
 * the action bar shows. Detail pages go on the back stack.
 */
public class BaseNavMenuActivity extends Activity implements
        ParcelsFragment.OnFragmentInteractionListener,
        ParcelDetailsFragment.OnFragmentInteractionListener,
        QRCodeFragment.OnFragmentInteractionListener,
        ParcelPaymentsFragment.OnFragmentInteractionListener,
        ParcelPayPalFragment.OnFragmentInteractionListener,
        ParcelHistoryFragment.OnFragmentInteractionListener,
        ParcelHistoryDetailsFragment.OnFragmentInteractionListener,
        QRCodeHistoryFragment.OnFragmentInteractionListener,
        LocationsFragment.OnFragmentInteractionListener,
        TorlenixAddressFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        ContactUsFragment.OnFragmentInteractionListener {

    public static final String[] SECTIONS = {"Parcels", "Parcel History", "Locations", "My Torlenix Address",
            "Profile", "Settings", "Contact Us"};
    public static final int SECTION_PARCELS = 0;
    public static final int SECTION_PARCEL_HISTORY = 1;
    public static final int SECTION_LOCATIONS = 2;
    public static final int SECTION_TORLENIX_ADDRESS = 3;
    public static final int SECTION_PROFILE = 4;
    public static final int SECTION_SETTINGS = 5;
    public static final int SECTION_CONTACT_US = 6;

    private DrawerLayout mDrawerLayout;
    private ListView mNavMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_nav_menu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavMenu = (ListView) findViewById(R.id.nav_menu);
        mNavMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SECTIONS));
        mNavMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateActionBar();
            }
        });

        if (savedInstanceState == null) {
            showSection(SessionManager.getInstance().isNewUser() ? SECTION_TORLENIX_ADDRESS : SECTION_PARCELS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On a section the home button opens the menu; on a detail page the fragment takes it.
        if (item.getItemId() == android.R.id.home && getFragmentManager().getBackStackEntryCount() == 0) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever is shown with the section's fragment, dropping any detail pages.
     */
    public void showSection(int section) {
        Fragment fragment;
        switch (section) {
            case SECTION_PARCEL_HISTORY:
                fragment = new ParcelHistoryFragment();
                break;
            case SECTION_LOCATIONS:
                fragment = new LocationsFragment();
                break;
            case SECTION_TORLENIX_ADDRESS:
                fragment = new TorlenixAddressFragment();
                break;
            case SECTION_PROFILE:
                fragment = new ProfileFragment();
                break;
            case SECTION_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case SECTION_CONTACT_US:
                fragment = new ContactUsFragment();
                break;
            default:
                fragment = new ParcelsFragment();
                break;
        }
        showSection(fragment);
        mNavMenu.setItemChecked(section, true);
    }

    private void showSection(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.nav_content_container, fragment).commit();
        fragmentManager.executePendingTransactions();
        updateActionBar();
    }

    private void showDetails(NavDetailsFragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left,
                R.animator.enter_from_left, R.animator.exit_to_right);
        transaction.replace(R.id.nav_content_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateActionBar() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.nav_content_container);
        if (fragment instanceof NavFragment) {
            getActionBar().setTitle(((NavFragment) fragment).getFragmentTitle());
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows My Torlenix Address with the station selected.
     */
    private void showStation(Station station) {
        Fragment fragment = new TorlenixAddressFragment();
        Bundle args = new Bundle();
        args.putParcelable(TorlenixAddressFragment.STATION_SELECTED_KEY, station);
        fragment.setArguments(args);
        showSection(fragment);
        mNavMenu.setItemChecked(SECTION_TORLENIX_ADDRESS, true);
    }

    @Override
    public void onParcelClick(TorlenixParcel parcel, Station parcelStation) {
        showDetails(ParcelDetailsFragment.newInstance(parcel, parcelStation));
    }

    @Override
    public void onOverviewClicked(TorlenixParcel torlenixParcel) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.nav_content_container);
        // The overview card takes the same step as the button the page shows.
        if (fragment instanceof ParcelHistoryDetailsFragment) {
            if (torlenixParcel.getReturnable() && torlenixParcel.getStatus().equals("Collected")) {
                onReturnClick(torlenixParcel);
            }
        } else if (torlenixParcel.hasExpired()) {
            onExtendDateClicked(torlenixParcel);
        } else {
            onCollectParcelClicked(torlenixParcel);
        }
    }

    @Override
    public void onStationClick(Station station) {
        showStation(station);
    }

    @Override
    public void onCollectParcelClicked(TorlenixParcel torlenixParcel) {
        showDetails(new QRCodeFragment());
    }

    @Override
    public void onExtendDateClicked(TorlenixParcel torlenixParcel) {
        showDetails(ParcelPaymentsFragment.newInstance(torlenixParcel));
    }

    @Override
    public void onQRDoneButtonClicked() {
        showSection(SECTION_PARCELS);
    }

    @Override
    public void onCreditPurchaseSuccess() {
        showSection(SECTION_PARCELS);
    }

    @Override
    public void onPayPalPaymentRequired(Customer customer, String paymentID, String totalAmount) {
        showDetails(ParcelPayPalFragment.newInstance(totalAmount, paymentID, customer.getName(),
                customer.getEmail(), customer.getPhone()));
    }

    @Override
    public void onPurchaseSuccess() {
        showSection(SECTION_PARCELS);
    }

    @Override
    public void onParcelHistoryClick(TorlenixParcel torlenixParcel, Station station) {
        showDetails(ParcelHistoryDetailsFragment.newInstance(torlenixParcel, station));
    }

    @Override
    public void onReturnClick(TorlenixParcel torlenixParcel) {
        showDetails(QRCodeHistoryFragment.newInstance(torlenixParcel));
    }

    @Override
    public void onHistoryQRDoneButtonClicked() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onLogoutSuccess() {
        SessionManager.getInstance().endSession();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onLogoutFailed() {
        // The fragment has shown the server's message; the user stays logged in.
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onTalkToUsClick() {
        Mobihelp.showFeedback(this);
    }

    @Override
    public void onTicketConversationsClick() {
        Mobihelp.showConversations(this);
    }
}
