/*
 * Holds the parsed content of a VAST ad: media files, click, impression, error and wrapper URLs,
 * skip offset, duration and a list of tracking events, and it is parceled through
 * VastSerialization. A Vast built from a parent copies the parent's non-null or nonzero scalar
 * fields and appends all of the parent's list entries, so the child starts with everything the
 * parent had gathered. The two getters by type filter the tracking list on an int event code.
 */
package tv.melsadex.sdk.adServer.adObject;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.melsadex.sdk.adServer.parser.vastParser.EventVastTracking;
import tv.melsadex.sdk.adServer.parser.vastParser.VastSerialization;

/** Representation of a VAST XML */
public class Vast implements Parcelable {

	public static final int AD_TYPE_INLINE = 0;
	public static final int AD_TYPE_WRAPPER = 1;

	/**
	 * The constants give 0 for inline and 1 for wrapper; no constructor here assigns it, so it
	 * stays 0 unless set from outside.
	 */
	public int type;

	public ArrayList<MediaFile> mediaFiles;

	public ArrayList<String> allClickTrackingUrls, allImpressionTrackerUrls, allClickThroughUrls;
	public ArrayList<EventVastTracking> eventVastTrackingList;
	public String clickThroughUrl, impressionTrackerUrl, wrapperURL, clickTrackingUrl, errorUrl;
	/**
	 * A value of 0 means unset, since the parent-copy constructor copies only a nonzero value.
	 */
	public int skipOffset;
	public String duration;

	/**
	 * Copies elements into new lists, so adding to the child leaves the parent's lists unchanged
	 * while the elements are shared. clickThroughUrl, clickTrackingUrl and type are not copied.
	 * With a null parent, the lists start empty.
	 */
	public Vast(Vast parentVastObject) {
		super();
		eventVastTrackingList = new ArrayList<EventVastTracking>();
		allClickTrackingUrls = new ArrayList<String>();
		allImpressionTrackerUrls = new ArrayList<String>();
		allClickThroughUrls = new ArrayList<String>();
		mediaFiles = new ArrayList<MediaFile>();

		if (parentVastObject != null) {
			if (parentVastObject.impressionTrackerUrl != null) {
				impressionTrackerUrl = parentVastObject.impressionTrackerUrl;
			}

			if (parentVastObject.errorUrl != null) {
				errorUrl = parentVastObject.errorUrl;
			}

			if (parentVastObject.wrapperURL != null) {
				wrapperURL = parentVastObject.wrapperURL;
			}

			if (parentVastObject.skipOffset != 0) {
				skipOffset = parentVastObject.skipOffset;
			}

			if (parentVastObject.duration != null) {
				duration = parentVastObject.duration;
			}

			// The parent's lists must be non-null. A parent made with the two-string constructor
			// has only mediaFiles, so these addAll calls would throw on it.
			eventVastTrackingList.addAll(parentVastObject.eventVastTrackingList);
			allClickTrackingUrls.addAll(parentVastObject.allClickTrackingUrls);
			allImpressionTrackerUrls.addAll(parentVastObject.allImpressionTrackerUrls);
			allClickThroughUrls.addAll(parentVastObject.allClickThroughUrls);
			mediaFiles.addAll(parentVastObject.mediaFiles);
		}
	}

	/**
	 * Sets only mediaFiles, holding one file, and clickThroughUrl. The tracking and URL lists stay
	 * null, so the tracking lookups cannot be used on this object.
	 */
	public Vast(String fileUrl, String clickThroughUrl) {
		super();
		this.mediaFiles = new ArrayList<MediaFile>();
		mediaFiles.add(new MediaFile(fileUrl));
		this.clickThroughUrl = clickThroughUrl;
	}

	/**
	 * An empty media list is an error here and never returns null.
	 */
	public MediaFile getFirstMediaFile() {
		if (!this.mediaFiles.isEmpty()) {
			return this.mediaFiles.get(0);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Returns the URLs of matching entries in list order, keeping duplicates, or an empty list
	 * when none match.
	 */
	public List<String> getTrackingByType(int event) {
		Iterator<EventVastTracking> i = this.eventVastTrackingList.iterator();
		List<String> urls = new ArrayList<String>();
		while (i.hasNext()) {
			EventVastTracking evt = i.next();
			if (evt.getEvent() == event) {
				urls.add(evt.getUrl());
			}
		}
		return urls;
	}

	/**
	 * The same filter as getTrackingByType, but it returns the matching entries themselves, not
	 * copies.
	 */
	public List<EventVastTracking> getEventTrackingByType(int event) {
		Iterator<EventVastTracking> i = this.eventVastTrackingList.iterator();
		List<EventVastTracking> events = new ArrayList<EventVastTracking>();
		while (i.hasNext()) {
			EventVastTracking evt = i.next();
			if (evt.getEvent() == event) {
				events.add(evt);
			}
		}
		return events;
	}

	/**
	 * Returns the live list, so changes made through it alter this Vast.
	 */
	public List<EventVastTracking> getEventVastTrackingList() {
		return eventVastTrackingList;
	}

	public Vast(Parcel in) {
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

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Vast createFromParcel(Parcel in) {
			return new Vast(in);
		}

		public Vast[] newArray(int size) {
			return new Vast[size];
		}
	};
}
