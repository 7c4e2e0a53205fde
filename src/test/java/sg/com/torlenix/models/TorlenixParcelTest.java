/*
 * Tests how TorlenixParcel.timeLeft formats the time left before its collect-by time, and when it
 * returns Expired or an empty string instead.
 */
package sg.com.torlenix.models;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TorlenixParcelTest {

    private static TorlenixParcel parcel(Date collectBy, boolean pastCollectBy) {
        return new TorlenixParcel(1, "SG1", "Delivered", "", "S1A", "", true, new Date(), collectBy, null,
                pastCollectBy, new Date(), "");
    }

    @Test
    public void timeLeftCountsDownToTheCollectByTimeThenSaysExpired() {
        // The time is 28 h 30 m plus 30 s of slack, so the countdown still reads 1d 4h 30m if the
        // test runs for a few seconds.
        long left = ((24 + 4) * 60 + 30) * 60000L + 30000;
        assertEquals("1d 4h 30m left", parcel(new Date(System.currentTimeMillis() + left), false).timeLeft());
        // The past-collect-by flag alone gives Expired even when the time is still ahead.
        assertEquals("Expired", parcel(new Date(System.currentTimeMillis() + left), true).timeLeft());
        assertEquals("Expired", parcel(new Date(System.currentTimeMillis() - 1000), false).timeLeft());
        assertEquals("", parcel(null, false).timeLeft());
    }
}
