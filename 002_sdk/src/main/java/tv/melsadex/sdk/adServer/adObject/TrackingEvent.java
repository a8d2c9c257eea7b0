/*
 * Holds one ad tracking event: its name, an optional offset string, the URLs to call and flags
 * marking it as progress, reward, processed or time-based, and it can be passed through an Android
 * Parcel. setEvent marks the event as time-based when the name is one of TIME_EVENTS.
 * setIsProgress rewrites the name using the offset in seconds, so setOffset must be called before
 * it. The parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package tv.melsadex.sdk.adServer.adObject;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackingEvent implements Parcelable {

	public static final String MELSADEX_IMPRESSION_TRACKING = "impression";
	public static final String MELSADEX_CREATIVE_VIEW_TRACKING = "creativeView";
	public static final String MELSADEX_START_TRACKING = "start";
	public static final String MELSADEX_FIRST_QUARTILE_TRACKING = "firstQuartile";
	public static final String MELSADEX_MID_POINT_TRACKING = "midpoint";
	public static final String MELSADEX_THIRD_QUARTILE_TRACKING = "thirdQuartile";
	public static final String MELSADEX_COMPLETE_TRACKING = "complete";
	public static final String MELSADEX_MUTE_TRACKING = "mute";
	public static final String MELSADEX_UNMUTE_TRACKING = "unmute";
	public static final String MELSADEX_SKIP_TRACKING = "skip";
	public static final String MELSADEX_EXPAND_TRACKING = "expand";
	public static final String MELSADEX_COLLAPSE_TRACKING = "collapse";
	public static final String MELSADEX_CLICK_TRACKING = "clickTracking";
	public static final String MELSADEX_BACKGROUND_CLICK_TRACKING = "backgroundClickTracking";
	public static final String MELSADEX_PROGRESS_TRACKING = "progress";
	public static final String MELSADEX_REWARD_TRACKING = "reward";

	/**
	 * Names that setEvent compares against to set mIsTime; a name added here becomes time-based on
	 * the next setEvent call.
	 */
	public static final String[] TIME_EVENTS = {
			MELSADEX_FIRST_QUARTILE_TRACKING, MELSADEX_MID_POINT_TRACKING,
			MELSADEX_THIRD_QUARTILE_TRACKING, MELSADEX_COMPLETE_TRACKING, };

	private String mEvent;
	private String mOffset;
	private List<String> mUrls;
	private boolean mIsReward = false;
	private boolean mIsProgress = false;
	private boolean mIsProcessed = false;
	private boolean mIsTime = false;

	public TrackingEvent() {
		super();
	}

	/**
	 * Order must match writeToParcel: event, URLs, offset, then the progress, processed, time and
	 * reward bytes; changing one side alone shifts every later field.
	 */
	private TrackingEvent(Parcel in) {
		mEvent = in.readString();
		// readStringList fills a list it is given, so an empty one is created first.
		mUrls = new ArrayList<String>();
		in.readStringList(mUrls);
		mOffset = in.readString();
		// Each flag is one byte, and any nonzero byte reads as true.
		mIsProgress = in.readByte() != 0;
		mIsProcessed = in.readByte() != 0;
		mIsTime = in.readByte() != 0;
		mIsReward = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEvent);
		dest.writeStringList(mUrls);
		dest.writeString(mOffset);
		dest.writeByte((byte) (mIsProgress ? 1 : 0));
		dest.writeByte((byte) (mIsProcessed ? 1 : 0));
		dest.writeByte((byte) (mIsTime ? 1 : 0));
		dest.writeByte((byte) (mIsReward ? 1 : 0));
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild instances, and it goes through the private
	 * parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TrackingEvent createFromParcel(Parcel in) {
			return new TrackingEvent(in);
		}

		public TrackingEvent[] newArray(int size) {
			return new TrackingEvent[size];
		}
	};

	public String getEvent() {
		return mEvent;
	}

	public void setEvent(String event) {
		this.mEvent = event;
		// This only ever sets mIsTime to true, so a later non-time name does not clear it. The
		// match uses equals, so case matters and a null name never matches.
		if (Arrays.asList(TIME_EVENTS).contains(event)) {
			this.mIsTime = true;
		}
	}

	public List<String> getUrls() {
		return mUrls;
	}

	public void setUrls(List<String> urls) {
		this.mUrls = urls;
	}

	public void addUrl(String url) {
		// With the no-arg constructor mUrls starts null, so the first addUrl creates the list.
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		}
		mUrls.add(url);
	}

	public String getOffset() {
		return mOffset;
	}

	public void setOffset(String offset) {
		this.mOffset = offset;
	}

	public boolean isProgress() {
		return mIsProgress;
	}

	public boolean isIsReward() {
		return mIsReward;
	}

	public boolean isProcessed() {
		return mIsProcessed;
	}

	public boolean isTime() {
		return mIsTime;
	}

	/**
	 * Marks the event as a progress event and appends the offset, in seconds,
	 * to the event name
	 */
	public void setIsProgress(boolean isProgress) {
		mIsProgress = isProgress;
		// Appends on every call with a non-empty offset, whatever isProgress is. For example,
		// "progress" with offset "00:00:10" becomes "progress-10", and a second call gives
		// "progress-10-10". An unparsable offset appends "-1".
		if (mOffset != null && !mOffset.isEmpty()) {
			mEvent = mEvent + "-" + secondForTimeString(getOffset()) + "";
		}
	}

	public void setIsReward(boolean isReward) {
		this.mIsReward = isReward;
	}

	public void setIsProcessed(boolean isProcessed) {
		mIsProcessed = isProcessed;
	}

	public void setIsTime(boolean isTime) {
		mIsTime = isTime;
	}

	/**
	 * Splits "HH:MM:SS" on colons, so "01:02:03" gives 3600 + 120 + 3 = 3723. It returns -1 if
	 * there are fewer than three parts or a part is not an integer, as in "00:00:10.500". Parts
	 * after the third are ignored.
	 */
	public static long secondForTimeString(String offset) {
		long second = -1;
		try {
			String[] time = offset.split(":");

			int hour = Integer.valueOf(time[0]);
			int min = Integer.valueOf(time[1]);
			int sec = Integer.valueOf(time[2]);

			second = hour * 60 * 60 + min * 60 + sec;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return second;
	}

}
