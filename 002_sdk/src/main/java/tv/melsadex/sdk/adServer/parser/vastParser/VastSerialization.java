/*
 * Static helpers that copy Vast, MediaFile and EventVastTracking objects field by field into and
 * out of an Android Parcel. A Parcel is read back by position, so each read method must consume
 * the fields in exactly the order and with the same types that its matching write method produced.
 * Lists of nested objects go through writeArray and come back through readArrayList with the
 * element class loader.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import android.os.Parcel;

import java.util.ArrayList;

import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.adServer.adObject.Vast;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class VastSerialization {

    private static final String TAG = "AdSerialization";

    private VastSerialization() {
        // DO NOTHING
    }

    /**
     * A null ad or parcel writes nothing, so a reader of that parcel would find none of these
     * fields.
     */
    public static void writeToParcel(Vast vastToSerialize, Parcel parcel) {
        // Return if null parameter
        if (vastToSerialize == null || parcel == null) {
            MelsadexLog.e(TAG, "Cannot serialize null Ad or null output Parcel");
            return;
        }
        // Write each parameter of Ad into the given parcel
        parcel.writeInt(vastToSerialize.type);
        // writeArray needs every element to be a type Parcel can write, such as a Parcelable; the
        // reader rebuilds it with MediaFile's class loader.
        parcel.writeArray(vastToSerialize.mediaFiles.toArray());
        parcel.writeString(vastToSerialize.impressionTrackerUrl);
        parcel.writeString(vastToSerialize.errorUrl);
        parcel.writeString(vastToSerialize.wrapperURL);
        parcel.writeString(vastToSerialize.clickThroughUrl);
        parcel.writeString(vastToSerialize.clickTrackingUrl);
        parcel.writeArray(vastToSerialize.eventVastTrackingList.toArray());
        parcel.writeInt(vastToSerialize.skipOffset);
        parcel.writeString(vastToSerialize.duration);
        parcel.writeStringList(vastToSerialize.allClickThroughUrls);
        parcel.writeStringList(vastToSerialize.allClickTrackingUrls);
        parcel.writeStringList(vastToSerialize.allImpressionTrackerUrls);
    }

    /**
     * Fills the given Vast in place and returns the same object; it must read in the order
     * writeToParcel(Vast, Parcel) wrote.
     */
    public static Vast readFromParcel(Vast newAd, Parcel parcel) {
        // Initialize new Ad attributes from parcel data
        newAd.type = parcel.readInt();
        newAd.mediaFiles = parcel.readArrayList(MediaFile.class.getClassLoader());
        newAd.impressionTrackerUrl = parcel.readString();
        newAd.errorUrl = parcel.readString();
        newAd.wrapperURL = parcel.readString();
        newAd.clickThroughUrl = parcel.readString();
        newAd.clickTrackingUrl = parcel.readString();
        newAd.eventVastTrackingList = parcel.readArrayList(EventVastTracking.class.getClassLoader());
        newAd.skipOffset = parcel.readInt();
        newAd.duration = parcel.readString();
        // readStringList fills an existing list, so a fresh list is created before each read.
        newAd.allClickThroughUrls = new ArrayList<String>();
        parcel.readStringList(newAd.allClickThroughUrls);
        newAd.allClickTrackingUrls = new ArrayList<String>();
        parcel.readStringList(newAd.allClickTrackingUrls);
        newAd.allImpressionTrackerUrls = new ArrayList<String>();
        parcel.readStringList(newAd.allImpressionTrackerUrls);
        return newAd;
    }

    /**
     * Mirrors writeToParcel(MediaFile, Parcel); the two booleans arrive as ints, where 1 means
     * true and any other value means false.
     */
    public static void readFromParcel(MediaFile mediaFile, Parcel in) {
        mediaFile.mediaFileURL = in.readString();
        mediaFile.id = in.readString();
        mediaFile.delivery = in.readString();
        mediaFile.type = in.readString();
        mediaFile.bitrate = in.readInt();
        mediaFile.width = in.readInt();
        mediaFile.height = in.readInt();
        mediaFile.scalable = in.readInt() == 1;
        mediaFile.maintainAspectRatio = in.readInt() == 1;
        mediaFile.apiFramework = in.readString();
    }

    public static void writeToParcel(MediaFile mediaFile, Parcel dest) {
        dest.writeString(mediaFile.mediaFileURL);
        dest.writeString(mediaFile.id);
        dest.writeString(mediaFile.delivery);
        dest.writeString(mediaFile.type);
        dest.writeInt(mediaFile.bitrate);
        dest.writeInt(mediaFile.width);
        dest.writeInt(mediaFile.height);
        // Booleans are stored as 1 or 0 ints.
        dest.writeInt(mediaFile.scalable? 1 : 0);
        dest.writeInt(mediaFile.maintainAspectRatio? 1 : 0);
        dest.writeString(mediaFile.apiFramework);
    }

    /**
     * Writes event, url, offset; readFromParcel(EventVastTracking, Parcel) reads them back in that
     * order.
     */
    public static void writeToParcel(EventVastTracking eventVastTracking, Parcel dest) {
        dest.writeInt(eventVastTracking.event);
        dest.writeString(eventVastTracking.url);
        dest.writeString(eventVastTracking.offset);
    }

    public static void readFromParcel(EventVastTracking eventVastTracking, Parcel in) {
        eventVastTracking.event = in.readInt();
        eventVastTracking.url = in.readString();
        eventVastTracking.offset = in.readString();
    }

}
