package sg.com.torlenix.helpers;

import java.util.Comparator;

import sg.com.torlenix.models.TorlenixParcel;

/**
 * Orders parcels by their last update, newest first.
 */
public class ParcelsByTimeLatestFirst implements Comparator<TorlenixParcel> {

    @Override
    public int compare(TorlenixParcel first, TorlenixParcel second) {
        return second.getLastUpdateTime().compareTo(first.getLastUpdateTime());
    }
}
