/*
 * Holds rates for one, three and seven days of storage and makes them Parcelable so Android can
 * pass them between components. writeToParcel and readFromParcel move the three doubles in the
 * same fixed order, and CREATOR rebuilds instances through the Parcel constructor.
 */
package sg.com.torlenix.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageRate implements Parcelable {
    double oneDay;
    double threeDays;
    double sevenDays;

    public StorageRate(double rate1, double rate3, double rate7){
        oneDay = rate1;
        threeDays = rate3;
        sevenDays = rate7;
    }

    /**
     * String.format without a Locale uses the default locale, so 2.5 becomes "2.50" but may use a
     * comma separator elsewhere.
     */
    public String getOneDayRate(){return String.format("%.2f", getOneDay());}
    public String getThreeDaysRate(){return String.format("%.2f", getThreeDays());}
    public String getSevenDaysRate(){return String.format("%.2f", getSevenDays());}

    public double getOneDay() {
        return oneDay;
    }

    public void setOneDay(double d){
        oneDay = d;
    }

    public double getThreeDays() {
        return threeDays;
    }

    public void setThreeDays(double d){
        threeDays = d;
    }

    public double getSevenDays() {
        return sevenDays;
    }

    public void setSevenDays(double d){
        sevenDays = d;
    }

    public StorageRate(Parcel p){readFromParcel(p);}

    @Override
    public int describeContents() {
        // Zero signals no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(oneDay);
        out.writeDouble(threeDays);
        out.writeDouble(sevenDays);
    }

    /**
     * A Parcel has no field names, so reads must match the write order above; reordering either
     * side swaps rates.
     */
    private void readFromParcel(Parcel in){
        setOneDay(in.readDouble());
        setThreeDays(in.readDouble());
        setSevenDays(in.readDouble());
    }

    public static final Creator<StorageRate> CREATOR = new Creator<StorageRate>() {
        @Override
        public StorageRate createFromParcel(Parcel in) {
            return new StorageRate(in);
        }

        @Override
        public StorageRate[] newArray(int size) {
            return new StorageRate[size];
        }
    };
}
