package sg.com.torlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sg.com.torlenix.activities.LoginActivity;
import sg.com.torlenix.fragments.GettingStartedFragment;
import sg.com.torlenix.views.CirclePageIndicator;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void gettingStartedShowsFiveStepsAndFollowsThePager() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.login_fragment_container) instanceof GettingStartedFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertEquals(3, ((CirclePageIndicator) activity.findViewById(R.id.titles)).getCurrentPage());
    }
}
