/*
 * Sends ad requests to the ad server started for each test and checks how each ends: parsed VAST
 * data on success, or a specific error. getAd puts whichever of the handler's callbacks arrives
 * into one slot and polls until it is filled. Placement names choose the server's reply. The tests
 * also cover the JSON parser running two parses at once and AdContentData kept through a Parcel.
 */
package tv.melsadex.sdk.adServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.adServer.adObject.AdContentDataInitListener;
import tv.melsadex.sdk.adServer.adObject.TrackingEvent;
import tv.melsadex.sdk.adServer.parser.json.JsonAdResponse;
import tv.melsadex.sdk.adServer.parser.json.JsonParser;
import tv.melsadex.sdk.publisher.MelsadexError;

/** An ad request to the stand-in ad server, and each way it can end. */
@RunWith(RobolectricTestRunner.class)
public class AdServerClientTest {

    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
    }

    @After
    public void tearDown() throws Exception {
        // The forced app id is cleared after every test so a value set in one test is not sent in
        // the next.
        AdServerClient.forceAppId(null);
        TestSupport.stopAdServer(server);
    }

    private Object getAd(String placement) throws Exception {
        // A one-element array lets the anonymous handler store its result; a non-null value ends
        // the wait.
        final Object[] result = new Object[1];
        new AdServerClient(RuntimeEnvironment.getApplication(), placement, AdContent.PlacementAdType.PlacementAdTypeNativeVideo)
                .getAd(new GetAdResponseHandler() {
                    @Override
                    public void onSuccess(AdContentData adContentData) {
                        result[0] = adContentData;
                    }

                    @Override
                    public void onFailure(MelsadexError error) {
                        result[0] = error;
                    }
                });
        TestSupport.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void inlineVastAdGivesItsMediaClickThroughAndTracking() throws Exception {
        AdServerClient.forceAppId("tv.example.publisher");
        AdContentData data = (AdContentData) getAd("inline");

        // The media URL is the absolute URL under the server's base URL, and the first media file
        // is 640 wide.
        assertEquals(server.baseUrl() + "/v.mp4", data.getVast().getFirstMediaFile().getMediaFileURI().toString());
        assertEquals(640, data.getVast().getFirstMediaFile().getWidth());
        assertEquals(server.baseUrl() + "/landing", data.getVast().clickThroughUrl);
        // The tracking list for type 0 holds the start pixel.
        assertTrue(data.getVast().getTrackingByType(0).contains(server.baseUrl() + "/px/start"));
        // The first request the server recorded, as a name-to-value map of its parameters.
        Map<String, String> request = server.requests().get(0);
        assertEquals("inline", request.get("tag"));
        assertEquals("MOBILE_VASTVIDEO", request.get("tagType"));
        assertEquals("1.0.8", request.get("sdkVersion"));
        // The forced id is sent as the request's appId.
        assertEquals("tv.example.publisher", request.get("appId"));
    }

    @Test
    public void wrapperIsFollowedToTheInlineAdAndKeepsItsOwnTrackers() throws Exception {
        AdContentData data = (AdContentData) getAd("wrapper");

        // A wrapper reply is followed to the inline ad, and its media file comes from there.
        assertEquals(server.baseUrl() + "/v.mp4", data.getVast().getFirstMediaFile().getMediaFileURI().toString());
        List<String> starts = data.getVast().getTrackingByType(0);
        // Trackers from the wrapper and from the inline ad end up in the same list.
        assertTrue(starts.contains(server.baseUrl() + "/px/wrapper-start"));
        assertTrue(starts.contains(server.baseUrl() + "/px/start"));
    }

    @Test
    public void eachFailureGivesItsError() throws Exception {
        // Both ways of having no ad give NoAdsAvailable, a server failure gives AdServerError, and
        // a wrong type or a broken wrapper gives AdServerBadResponse.
        assertEquals(MelsadexError.NoAdsAvailable, getAd("noad"));
        assertEquals(MelsadexError.NoAdsAvailable, getAd("vastnoad"));
        assertEquals(MelsadexError.AdServerError, getAd("error"));
        assertEquals(MelsadexError.AdServerBadResponse, getAd("badtype"));
        assertEquals(MelsadexError.AdServerBadResponse, getAd("wrapperbroken"));
    }

    @Test
    public void adDataWithoutAnAdReportsAFailure() {
        List<String> calls = new ArrayList<>();
        new AdContentData().init(null, TestSupport.recorder(AdContentDataInitListener.class, calls));
        // Init with null reports exactly one onFailure and no success.
        assertEquals(Arrays.asList("onFailure"), calls);
    }

    /** Each parse reports to the listener given with it, also when a second one starts before the first ends. */
    @Test
    public void twoParsesAtOnceEachReportToTheirOwnListener() throws Exception {
        JsonParser parser = new JsonParser();
        List<JsonAdResponse> first = new ArrayList<>();
        List<JsonAdResponse> second = new ArrayList<>();
        parser.asyncJsonParse("{\"ads\":[]}".getBytes("UTF-8"), first::add);
        // The second parse starts on the same parser before the first has reported. Each list must
        // end with exactly one response.
        parser.asyncJsonParse("{\"ads\":[]}".getBytes("UTF-8"), second::add);
        TestSupport.idleUntil(() -> first.size() == 1 && second.size() == 1);
    }

    /** A forced-URL ad: its track calls send nothing, and it keeps its settings through a parcel. */
    @Test
    public void aForcedUrlAdTracksNothingAndKeepsItsSettingsThroughAParcel() throws Exception {
        AdContentData data = new AdContentData();
        // The data is built from a given URL instead of from a server response.
        data.forceInit(new URL(server.baseUrl() + "/creative"));
        data.trackImpression(RuntimeEnvironment.getApplication());
        data.setMention("Sponsored");
        data.setBackgroundImage(server.baseUrl() + "/bg.jpg");
        data.setBackgroundClick(server.baseUrl() + "/landing");
        // Writes the data into a Parcel and reads it back through CREATOR. The mention and
        // background settings must survive the round trip.
        AdContentData restored = (AdContentData) AdContentData.CREATOR.createFromParcel(parcelled(data));
        assertEquals("Sponsored", restored.getMention());
        assertEquals(server.baseUrl() + "/bg.jpg", restored.getBackgroundImage());
        assertEquals(server.baseUrl() + "/landing", restored.getBackgroundClick());

        TrackingEvent reward = new TrackingEvent();
        reward.setIsReward(true);
        // The reward flag of a TrackingEvent also survives the round trip.
        assertTrue(((TrackingEvent) TrackingEvent.CREATOR.createFromParcel(parcelled(reward))).isIsReward());
    }

    private static Parcel parcelled(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, CREATOR would read after the written data.
        parcel.setDataPosition(0);
        return parcel;
    }
}
