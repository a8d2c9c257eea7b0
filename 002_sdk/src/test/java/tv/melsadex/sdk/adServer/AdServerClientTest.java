package tv.melsadex.sdk.adServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexError;

/** J11: an ad request to the stand-in ad server, and each way it can end. */
@RunWith(RobolectricTestRunner.class)
public class AdServerClientTest {

    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
    }

    @After
    public void tearDown() throws Exception {
        AdServerClient.forceAppId(null);
        TestSupport.stopAdServer(server);
    }

    private Object getAd(String placement) throws Exception {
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

        assertEquals(server.baseUrl() + "/v.mp4", data.getVast().getFirstMediaFile().getMediaFileURI().toString());
        assertEquals(640, data.getVast().getFirstMediaFile().getWidth());
        assertEquals(server.baseUrl() + "/landing", data.getVast().clickThroughUrl);
        assertTrue(data.getVast().getTrackingByType(0).contains(server.baseUrl() + "/px/start"));
        Map<String, String> request = server.requests().get(0);
        assertEquals("inline", request.get("tag"));
        assertEquals("MOBILE_VASTVIDEO", request.get("tagType"));
        assertEquals("1.0.8", request.get("sdkVersion"));
        assertEquals("tv.example.publisher", request.get("appId"));
    }

    @Test
    public void wrapperIsFollowedToTheInlineAdAndKeepsItsOwnTrackers() throws Exception {
        AdContentData data = (AdContentData) getAd("wrapper");

        assertEquals(server.baseUrl() + "/v.mp4", data.getVast().getFirstMediaFile().getMediaFileURI().toString());
        List<String> starts = data.getVast().getTrackingByType(0);
        assertTrue(starts.contains(server.baseUrl() + "/px/wrapper-start"));
        assertTrue(starts.contains(server.baseUrl() + "/px/start"));
    }

    @Test
    public void eachFailureGivesItsError() throws Exception {
        assertEquals(MelsadexError.NoAdsAvailable, getAd("noad"));
        assertEquals(MelsadexError.NoAdsAvailable, getAd("vastnoad"));
        assertEquals(MelsadexError.AdServerError, getAd("error"));
        assertEquals(MelsadexError.AdServerBadResponse, getAd("badtype"));
        assertEquals(MelsadexError.AdServerBadResponse, getAd("wrapperbroken"));
    }
}
