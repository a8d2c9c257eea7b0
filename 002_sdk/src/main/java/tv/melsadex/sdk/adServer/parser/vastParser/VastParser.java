/*
 * Walks one VAST document's pull-parser events and builds a Vast for each InLine or Wrapper
 * element, filling it from the tags nested inside through readElement. The result goes out through
 * VastWrapperListener: onVASTStructureCompleted for a usable InLine ad, onVASTWrapperExplore for
 * each queued wrapper in turn, and onVASTNoAd when every queue up the setParent chain is empty.
 * Malformed XML ends with onVASTParsingFailed. I/O errors are thrown to the caller with no
 * callback.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;

import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.adServer.adObject.Vast;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Parses one VAST 2 or 3 document. The first InLine ad with a media file ends the search;
 * otherwise its Wrapper ads are explored in order, and when none is left the search goes back to
 * the parent parser's next wrapper. Each ad starts from the parent ad's values (see Vast).
 */
public class VastParser {

    public interface VastWrapperListener {
        void onVASTWrapperExplore(VastParser parser, Vast wrapperAd);

        void onVASTStructureCompleted(Vast leafAd);

        void onVASTParsingFailed(VastParser parser);

        void onVASTNoAd();
    }

    /**
     * Names the three ways a parse can end, matching the listener's terminal callbacks.
     */
    public enum ParserFinishedState {
        onVASTStructureCompleted, onVASTNoAd, onVASTParsingFailed
    }

    private static final String TAG = "VastParser";

    private final VastWrapperListener mListener;
    /**
     * Template copied through the Vast copy constructor into every ad this parser creates.
     */
    private final Vast mParentAd;
    private VastParser mParent;
    /**
     * Wrappers that have a VASTAdTagURI, in document order. Each is removed as it is handed out,
     * so no wrapper from this queue is explored twice.
     */
    private final LinkedList<Vast> mWrapperAds = new LinkedList<Vast>();

    public VastParser(VastWrapperListener listener, Vast parentAd) {
        mListener = listener;
        mParentAd = parentAd;
    }

    public void setParent(VastParser parent) {
        mParent = parent;
    }

    public void parseIt(InputStream in) throws IOException {
        Vast inlineAd = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Vast ad = null;
            // Start tags outside an InLine or Wrapper, such as the VAST and Ad elements, are
            // skipped because ad is still null.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("InLine".equals(name) || "Wrapper".equals(name)) {
                        ad = new Vast(mParentAd);
                        ad.type = "InLine".equals(name) ? Vast.AD_TYPE_INLINE : Vast.AD_TYPE_WRAPPER;
                    } else if (ad != null) {
                        // readElement may consume the element's text and leave the parser on its
                        // end tag. The loop's next() then moves past that tag.
                        readElement(parser, ad, name);
                    }
                } else if (event == XmlPullParser.END_TAG && ad != null
                        && ("InLine".equals(name) || "Wrapper".equals(name))) {
                    // Wrappers without a tag URI and InLine ads without a media file are dropped.
                    // Any InLine after the first usable one is ignored as well.
                    if (ad.type == Vast.AD_TYPE_WRAPPER && ad.wrapperURL != null) {
                        mWrapperAds.add(ad);
                    } else if (ad.type == Vast.AD_TYPE_INLINE && !ad.mediaFiles.isEmpty() && inlineAd == null) {
                        inlineAd = ad;
                    }
                    ad = null;
                }
            }
        } catch (XmlPullParserException e) {
            // Only XML errors reach the listener. An IOException from the stream leaves parseIt
            // with no callback at all.
            MelsadexLog.e(TAG, "Malformed VAST: " + e.getMessage());
            mListener.onVASTParsingFailed(this);
            return;
        }

        // A usable InLine ad wins over any wrappers queued from the same document, and those
        // wrappers are not explored here.
        if (inlineAd != null) {
            mListener.onVASTStructureCompleted(inlineAd);
        } else {
            handleNextWrapperAd();
        }
    }

    /**
     * Explores this document's next wrapper, else the parent's, else reports that there is no ad.
     */
    public void handleNextWrapperAd() {
        if (!mWrapperAds.isEmpty()) {
            // The listener receives this parser along with the wrapper, so it can make this parser
            // the parent of the one that reads the wrapper's response.
            mListener.onVASTWrapperExplore(this, mWrapperAds.removeFirst());
        } else if (mParent != null) {
            // This document has no wrappers left, so the search moves to the parent's queue. At
            // the root it ends with onVASTNoAd.
            mParent.handleNextWrapperAd();
        } else {
            mListener.onVASTNoAd();
        }
    }

    private static void readElement(XmlPullParser parser, Vast ad, String name)
            throws IOException, XmlPullParserException {
        if ("Linear".equals(name)) {
            // VastTimeParser converts the skipoffset against the duration read so far for this ad.
            // A negative result leaves skipOffset at its inherited value. Otherwise it is stored
            // in whole seconds, so 5500 ms becomes 5.
            long skipOffset = VastTimeParser.convertStringTimeToMilliseconds(
                    parser.getAttributeValue(null, "skipoffset"), durationMs(ad));
            if (skipOffset >= 0) {
                ad.skipOffset = (int) (skipOffset / 1000);
            }
        } else if ("Tracking".equals(name)) {
            // Attributes must be read before text(parser), because nextText moves the parser to
            // the end tag, where they are no longer available. For the same reason the event
            // attribute in the next line is evaluated before text.
            String offset = parser.getAttributeValue(null, "offset");
            EventVastTracking tracking = new EventVastTracking(parser.getAttributeValue(null, "event"), text(parser));
            tracking.offset = offset == null ? null : timeString(offset, durationMs(ad));
            ad.eventVastTrackingList.add(tracking);
        } else if ("MediaFile".equals(name)) {
            // Every attribute is read first for the same reason. The URL comes last, from the
            // element text.
            MediaFile mediaFile = new MediaFile("");
            mediaFile.id = parser.getAttributeValue(null, "id");
            mediaFile.delivery = parser.getAttributeValue(null, "delivery");
            mediaFile.type = parser.getAttributeValue(null, "type");
            mediaFile.apiFramework = parser.getAttributeValue(null, "apiFramework");
            // A missing or non-numeric value gives 0 (see intAttribute).
            mediaFile.bitrate = intAttribute(parser, "bitrate");
            mediaFile.width = intAttribute(parser, "width");
            mediaFile.height = intAttribute(parser, "height");
            // parseBoolean is true only for "true" in any letter case, so a missing attribute
            // gives false.
            mediaFile.scalable = Boolean.parseBoolean(parser.getAttributeValue(null, "scalable"));
            mediaFile.maintainAspectRatio = Boolean.parseBoolean(parser.getAttributeValue(null, "maintainAspectRatio"));
            mediaFile.mediaFileURL = text(parser);
            ad.mediaFiles.add(mediaFile);
        } else if ("Impression".equals(name)) {
            String url = text(parser);
            // impressionTrackerUrl keeps the last Impression seen and the list keeps every one.
            // Each is also added as an impression tracking event.
            ad.impressionTrackerUrl = url;
            ad.allImpressionTrackerUrls.add(url);
            ad.eventVastTrackingList.add(new EventVastTracking("impression", url));
        } else if ("ClickThrough".equals(name)) {
            ad.clickThroughUrl = text(parser);
            ad.allClickThroughUrls.add(ad.clickThroughUrl);
        } else if ("ClickTracking".equals(name)) {
            ad.clickTrackingUrl = text(parser);
            ad.allClickTrackingUrls.add(ad.clickTrackingUrl);
        } else if ("Duration".equals(name)) {
            // Stored as raw text. It is converted to milliseconds only when durationMs reads it.
            ad.duration = text(parser);
        } else if ("Error".equals(name)) {
            ad.errorUrl = text(parser);
        } else if ("VASTAdTagURI".equals(name)) {
            ad.wrapperURL = text(parser);
        }
    }

    private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText must start on a start tag and returns the text up to the matching end tag.
        // Trimming drops the whitespace and line breaks that often surround URLs.
        return parser.nextText().trim();
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        try {
            // Integer.parseInt throws NumberFormatException for null too, so an absent attribute
            // and text such as "1.5" both give 0.
            return Integer.parseInt(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long durationMs(Vast ad) {
        return VastTimeParser.convertStringTimeToMilliseconds(ad.duration, -1);
    }

    /**
     * Tracking keys are built from whole "H:M:S" seconds, so "00:00:05.500" and "25%" are given
     * in that form; an offset that can't be read stays as it is.
     */
    private static String timeString(String offset, long durationMs) {
        long ms = VastTimeParser.convertStringTimeToMilliseconds(offset, durationMs);
        // A negative result is treated as unreadable, and the original text is kept.
        if (ms < 0) {
            return offset;
        }
        // Fractions of a second are dropped: 3725999 ms becomes 3725 s, formatted as "01:02:05".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
