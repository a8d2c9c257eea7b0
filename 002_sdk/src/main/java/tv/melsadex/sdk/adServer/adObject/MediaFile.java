/*
 * Holds one VAST media file's URL and attributes in public fields that the parser fills directly.
 * It travels as a Parcelable whose field layout is defined once in VastSerialization, for both
 * writing and reading.
 */
package tv.melsadex.sdk.adServer.adObject;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import tv.melsadex.sdk.adServer.parser.vastParser.VastSerialization;

/** A VAST MediaFile: the video URL and its attributes */
public class MediaFile implements Parcelable {

    public String mediaFileURL, id, delivery, type, apiFramework;
    public int bitrate, width, height;
    public boolean scalable, maintainAspectRatio;

    public MediaFile(String mediaFileURL) {
        this.mediaFileURL = mediaFileURL;
    }

    public Uri getMediaFileURI() {
        // Parses the stored string again on every call. Uri.parse does not check that it is a
        // valid URL.
        return Uri.parse(mediaFileURL);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MediaFile(Parcel in) {
        // Reads the fields back in the order VastSerialization.writeToParcel wrote them, since
        // both directions delegate to that class.
        VastSerialization.readFromParcel(this, in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        VastSerialization.writeToParcel(this, dest);
    }

    /**
     * Lets Android rebuild a MediaFile from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
