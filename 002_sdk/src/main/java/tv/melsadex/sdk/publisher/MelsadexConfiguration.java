package tv.melsadex.sdk.publisher;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to store Melsadex specific configuration
 */
public class MelsadexConfiguration implements Parcelable {

    /**
     * WebView selector for an InFlow usage (ListView, maybe others to come after).
     * To verify if the view displayed is the one containing the InFlow ad, we search from root view the child containing the InFlow ad.
     * If null (by default), it searches every view composing the root view.
     * If User knows the view containing the InFlow ad, he can provide a selector optimizing the search.
     */
    public String webViewSelector;

    /**
     * Position of the placement
     */
    public int adPosition;

    /**
     * Animation used to open and close the Fullscreen
     */
    public int activityTransition;

    /**
     * Boolean saying if there is a persistent view that needs to be passed to the player activity for a fullscreen experience
     */
    public boolean persistentView;

    /**
     * Drawable used to create an action bar background
     */
    public Drawable actionBarBackgroundDrawable;

    /**
     * New configurations default to the FADE transition. The other fields keep Java defaults: null
     * selector, position 0, no persistent view and no drawable.
     */
    public MelsadexConfiguration() {
        activityTransition = ActivityTransition.FADE;
    }

    /** ActivityTransition for the fullscreen */
    public class ActivityTransition {

        public static final int SLIDE_VERTICAL = 0;
        public static final int SLIDE_HORIZONTAL = 1;
        public static final int FADE = 2;

    }

    /**
     * Fields are read in the same order writeToParcel writes them, so the two methods must change
     * together. persistentView and actionBarBackgroundDrawable are not parceled, so a copy rebuilt
     * from a Parcel has false and null for them.
     */
    private MelsadexConfiguration(Parcel in) {
        webViewSelector = in.readString();
        adPosition = in.readInt();
        activityTransition = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(webViewSelector);
        dest.writeInt(adPosition);
        dest.writeInt(activityTransition);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MelsadexConfiguration createFromParcel(Parcel source) {
            return new MelsadexConfiguration(source);
        }

        @Override
        public MelsadexConfiguration[] newArray(int size) {
            return new MelsadexConfiguration[size];
        }
    };
}
