/*
 * Holds the options an ad object is built with and carries part of them across Android parcels.
 * Callers set the public fields directly. The no-argument constructor selects the fade transition,
 * a white action bar and disableChromeCustomTab false. A parcel restores only the selector,
 * position, transition and title flag.
 */
package tv.melsadex.sdk.publisher;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class MelsadexConfiguration  implements Parcelable {

    public class ActivityTransition {
        public static final int SLIDE_VERTICAL = 0;
        public static final int SLIDE_HORIZONTAL = 1;
        public static final int FADE = 2;
    }

    public String webViewSelector;
    public int adPosition;
    public int activityTransition;
    public boolean persistentView;
    public int actionBarBackgroundColor = Color.WHITE;
    public boolean isTitleHidden;
    public boolean preventWebViewAutoClean;
    public boolean disableChromeCustomTab;
    /**
     * Boxed, so it stays null unless a caller assigns it.
     */
    public Integer maxHeight;

	public MelsadexConfiguration() {
		this.activityTransition = ActivityTransition.FADE;
		this.actionBarBackgroundColor = Color.WHITE;
		this.disableChromeCustomTab = false;
	}

    /**
     * Reads in exactly the order writeToParcel writes: a string, two ints, then one byte for the
     * title flag. Changing either side alone shifts every later value.
     */
    private MelsadexConfiguration(Parcel parcel) {
        this.webViewSelector = parcel.readString();
        this.adPosition = parcel.readInt();
        this.activityTransition = parcel.readInt();
        this.isTitleHidden = parcel.readByte() != 0;
        this.actionBarBackgroundColor = Color.WHITE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.webViewSelector);
        dest.writeInt(this.adPosition);
        dest.writeInt(this.activityTransition);
        dest.writeByte(this.isTitleHidden ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MelsadexConfiguration createFromParcel(Parcel parcel) {
            return new MelsadexConfiguration(parcel);
        }

        public MelsadexConfiguration[] newArray(int size) {
            return new MelsadexConfiguration[size];
        }
    };
}
