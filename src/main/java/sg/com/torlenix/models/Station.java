/*
 * Holds one locker station's details and flattens them into a Parcel, so a Station, or a list of
 * them, can be put into a Bundle and rebuilt on the other side. writeToParcel and CREATOR must
 * write and read the same fields in the same order. postalCode and zone travel through the Parcel
 * although they have no getters.
 */
package sg.com.torlenix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One locker station. Travels in Bundles, alone or in ArrayLists, as a Parcelable.
 */
public class Station implements Parcelable {
    private int globalID;
    private String hashID;
    private String name;
    private String formattedName;
    private String address;
    private String postalCode;
    private String zone;
    private String directions;
    private String type;
    private Double latitude;
    private Double longitude;

    public Station(int globalID, String hashID, String name, String formattedName, String address,
                   String postalCode, String zone, String directions, String type, Double latitude,
                   Double longitude) {
        this.globalID = globalID;
        this.hashID = hashID;
        this.name = name;
        this.formattedName = formattedName;
        this.address = address;
        this.postalCode = postalCode;
        this.zone = zone;
        this.directions = directions;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getGlobalID() {
        return globalID;
    }

    public String getHashID() {
        return hashID;
    }

    public String getName() {
        return name;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public String getAddress() {
        return address;
    }

    public String getDirections() {
        return directions;
    }

    public String getType() {
        return type;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the argument order in createFromParcel. A new field must go in
     * at the same position in both, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(globalID);
        out.writeString(hashID);
        out.writeString(name);
        out.writeString(formattedName);
        out.writeString(address);
        out.writeString(postalCode);
        out.writeString(zone);
        out.writeString(directions);
        out.writeString(type);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read takes the next value in write
            // order and lands in the matching constructor parameter.
            return new Station(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(),
                    in.readDouble());
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
