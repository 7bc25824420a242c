/*
 * Makes the place fields inherited from OnPlaceBean travel across Android IPC. writeToParcel
 * writes its eight string fields in a fixed order, and readFromParcel reads them back in that same
 * order. CREATOR rebuilds an instance from a Parcel through the private constructor.
 */
package com.dalvato.common.presence.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvato.presence.OnPlaceBean;

public class AndroidPlaceBean extends OnPlaceBean implements Parcelable {

    public static final Parcelable.Creator<AndroidPlaceBean> CREATOR = new Parcelable.Creator<AndroidPlaceBean>() {
        @Override
        public AndroidPlaceBean createFromParcel(Parcel in) {
            return new AndroidPlaceBean(in);
        }

        @Override
        public AndroidPlaceBean[] newArray(int size) {
            return new AndroidPlaceBean[size];
        }
    };

    public AndroidPlaceBean() {
        super();
    }

    private AndroidPlaceBean(Parcel in) {
        super();
        // Reads the parcel straight into the fields that the no-argument super constructor has
        // just set up.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match readFromParcel exactly, because a Parcel carries no
        // field names and a mismatch shifts every later value.
        out.writeString(this.latitude);
        out.writeString(this.longitude);
        out.writeString(this.line);
        out.writeString(this.town);
        out.writeString(this.state);
        out.writeString(this.zipcode);
        out.writeString(this.country);
        out.writeString(this.lastSeenTime);
    }

    public void readFromParcel(Parcel in) {
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.line = in.readString();
        this.town = in.readString();
        this.state = in.readString();
        this.zipcode = in.readString();
        this.country = in.readString();
        this.lastSeenTime = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }
}
