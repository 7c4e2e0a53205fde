/*
 * Holds one parcel's details, formats its times for display and works out the time left to collect
 * it. It is written to and read from an Android Parcel field by field, with Booleans as 1 or 0
 * ints and Dates as epoch milliseconds, so writeToParcel and CREATOR must keep the same order.
 */
package sg.com.torlenix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One parcel as the server describes it. Travels in Bundles as a Parcelable.
 */
public class TorlenixParcel implements Parcelable {
    /**
     * Day, short month name and four-digit year, then a 12-hour clock time with an AM/PM marker.
     */
    private static final String READABLE_DATE_FORMAT = "dd MMM yyyy, h:mm a";

    private Integer globalID;
    private String barcode;
    private String status;
    private String location;
    private String stationID;
    private String company;
    private Boolean returnable;
    private Date deliveryTime;
    private Date collectByTime;
    private Date collectionTime;
    private Boolean pastCollectByTime;
    private Date lastUpdateTime;
    private String companyLogo;

    public TorlenixParcel(Integer globalID, String barcode, String status, String location, String stationID,
                          String company, Boolean returnable, Date deliveryTime, Date collectByTime,
                          Date collectionTime, Boolean pastCollectByTime, Date lastUpdateTime, String companyLogo) {
        this.globalID = globalID;
        this.barcode = barcode;
        this.status = status;
        this.location = location;
        this.stationID = stationID;
        this.company = company;
        this.returnable = returnable;
        this.deliveryTime = deliveryTime;
        this.collectByTime = collectByTime;
        this.collectionTime = collectionTime;
        this.pastCollectByTime = pastCollectByTime;
        this.lastUpdateTime = lastUpdateTime;
        this.companyLogo = companyLogo;
    }

    public Integer getGlobalID() {
        return globalID;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getStationID() {
        return stationID;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyLogoUrl() {
        return companyLogo;
    }

    public Boolean getReturnable() {
        return returnable;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Past its collect-by time, as the server's pastCollectByTime says.
     */
    public boolean hasExpired() {
        // Returns the server's flag only; this method does not compare any times itself.
        return pastCollectByTime;
    }

    /**
     * Time left until collect-by, e.g. "1d 4h 30m left"; "Expired" once it has passed.
     */
    public String timeLeft() {
        // With no collect-by time there is nothing to count down to, so the text is empty rather
        // than Expired.
        if (collectByTime == null) {
            return "";
        }
        // Integer division drops the seconds: 90 seconds left gives 1 minute, and under 60 seconds
        // gives 0, which shows as Expired.
        long minutes = (collectByTime.getTime() - System.currentTimeMillis()) / 60000;
        if (hasExpired() || minutes <= 0) {
            return "Expired";
        }
        // Example: 1710 minutes gives 1710 / 1440 = 1 day; 1710 / 60 = 28 hours, and 28 % 24 = 4;
        // 1710 % 60 = 30. The result is 1d 4h 30m left.
        return (minutes / 1440) + "d " + (minutes / 60 % 24) + "h " + (minutes % 60) + "m left";
    }

    public String getCollectByTimeString() {
        return toReadableString(collectByTime);
    }

    public String getDeliveryTimeString() {
        return toReadableString(deliveryTime);
    }

    public String getCollectionTimeString() {
        return toReadableString(collectionTime);
    }

    private static String toReadableString(Date date) {
        // Makes a new formatter on each call. It uses the device's default locale and time zone,
        // so the same Date can read differently on different devices.
        return date == null ? "" : new SimpleDateFormat(READABLE_DATE_FORMAT).format(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(globalID);
        out.writeString(barcode);
        out.writeString(status);
        out.writeString(location);
        out.writeString(stationID);
        out.writeString(company);
        out.writeInt(returnable ? 1 : 0);
        writeDate(out, deliveryTime);
        writeDate(out, collectByTime);
        writeDate(out, collectionTime);
        out.writeInt(pastCollectByTime ? 1 : 0);
        writeDate(out, lastUpdateTime);
        out.writeString(companyLogo);
    }

    /**
     * A null Date is written as -1 so that readDate can give back null.
     */
    private static void writeDate(Parcel out, Date date) {
        out.writeLong(date == null ? -1 : date.getTime());
    }

    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public static final Creator<TorlenixParcel> CREATOR = new Creator<TorlenixParcel>() {
        @Override
        public TorlenixParcel createFromParcel(Parcel in) {
            // The == 1 tests turn the 1 or 0 ints back into Booleans, and each readDate consumes
            // one long in the order the dates were written.
            return new TorlenixParcel(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt() == 1, readDate(in), readDate(in),
                    readDate(in), in.readInt() == 1, readDate(in), in.readString());
        }

        @Override
        public TorlenixParcel[] newArray(int size) {
            return new TorlenixParcel[size];
        }
    };
}
