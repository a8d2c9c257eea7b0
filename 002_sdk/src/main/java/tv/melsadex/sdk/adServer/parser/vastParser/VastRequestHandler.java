/*
 * Fetches and parses a VAST ad response that may chain through wrapper URLs, then reports one
 * outcome to a VastRequestListener. Parsing starts from the content carried by a JsonAdData and
 * runs on an AsyncTask. Each wrapper the parser reports starts an HTTP fetch and a new child
 * VastParser, and the fetched stream is parsed by another task. Parser callbacks record a finish
 * state and the leaf Vast in shared fields. The parse task's onPostExecute reads those fields on
 * the main thread and picks the listener call.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import tv.melsadex.sdk.adServer.adObject.Vast;
import tv.melsadex.sdk.adServer.parser.json.JsonAdData;
import tv.melsadex.sdk.publisher.MelsadexLog;

public class VastRequestHandler implements VastParser.VastWrapperListener, OnHTTPAdTaskCompletedListener {

    /**
     * Error codes handed to onVASTFailed; a fetch failure passes its own code through, and a
     * timeout code also sets hadOnceTimeout.
     */
    public final static int VAST_STATUS_NETWORK_FAILED          = 0;
    public final static int VAST_STATUS_NETWORK_FAILED_TIMEOUT  = 1;
    public final static int VAST_STATUS_NETWORK_FAILED_IO       = 2;
    public final static int VAST_STATUS_PARSING_FAILED          = 3;


    public static final int VAST_CONNECTION_TIMEOUT = 2000;

    private static final String TAG = "VastRequestHandler";

    VastParser baseVastParser;

    private GetHTTPAdTask taskGetAd;
    private ParseVastTask parseVastTask;
    private JsonAdData mJsonAdData;

    /**
     * Stays null until a parser callback reports a terminal state; null after a finished parse is
     * treated as a parsing failure.
     */
    private VastParser.ParserFinishedState parserFinishedState;
    private Vast mVast;


    private VastRequestListener vastRequestListener;

    /**
     * Set once any wrapper fetch times out and never reset, so a later no-ad result reports that a
     * timeout happened.
     */
    private boolean hadOnceTimeout = false;

    public VastRequestHandler (VastRequestListener mVastRequestListener) {
        this.vastRequestListener = mVastRequestListener;
    }

    /**
     * Only creates the root parser; nothing is parsed and no listener call is made.
     */
    public void handleVast() {
        baseVastParser = new VastParser(this, null);
    }


    public void handleVast(JsonAdData jsonAdData) {
        baseVastParser = new VastParser(this, null);

        mJsonAdData = jsonAdData;

        // With no data or no content, no task starts and the listener hears "not available" with
        // timeout false.
        if (null != mJsonAdData && mJsonAdData.getContent() != null) {
            parseVastTask = new ParseVastTask();
            parseVastTask.setVastParser(baseVastParser);
            InputStream inputStream = new ByteArrayInputStream(mJsonAdData.getContent().getBytes());
            parseVastTask.execute(inputStream);
        } else if (this.vastRequestListener != null) {
            this.vastRequestListener.onVASTAdNotAvailable(false);
        }
    }

    /**
     * Runs one parse off the main thread; the shared handler fields it reads in onPostExecute are
     * written by the parser callbacks during doInBackground.
     */
    private class ParseVastTask extends AsyncTask<InputStream, Void, Boolean> {
        VastParser currentVastParser;

        @Override
        protected Boolean doInBackground(InputStream... params) {
            InputStream inputStream = params[0];
            try{
                currentVastParser.parseIt(inputStream);
                inputStream.close();
            } catch(Exception e){
                e.printStackTrace();
                MelsadexLog.e(TAG, "connection failed (Adblocked ?)");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A wrapper was found and its fetch is under way: the parse of that response reports.
            if (parserFinishedState == null && null != taskGetAd
                    && taskGetAd.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }

            if(null != taskGetAd){
                taskGetAd.closeConnection();
            }

            // Reached when parsing ended without a callback and no wrapper fetch is pending.
            if (parserFinishedState == null) {
                vastRequestListener.onVASTFailed(VAST_STATUS_PARSING_FAILED, "Could not parse VAST");
                return;
            }

            switch(parserFinishedState){
                case onVASTStructureCompleted:
                    // The leaf ad is attached to the JsonAdData before the listener is told it is
                    // available.
                    mJsonAdData.setVast(mVast);
                    vastRequestListener.onVASTAdAvailable();
                    break;
                case onVASTNoAd:
                    vastRequestListener.onVASTAdNotAvailable(hadOnceTimeout);
                    break;
                case onVASTParsingFailed:
                    vastRequestListener.onVASTFailed(VAST_STATUS_PARSING_FAILED, "Could not parse VAST");
                    break;
            }
        }

        public void setVastParser(VastParser vastParser) {
            this.currentVastParser = vastParser;
        }
    }

    @Override
    public void onVASTWrapperExplore(VastParser parser, Vast wrapperAd) {
        MelsadexLog.d(TAG, "new wrapper to handle: " + wrapperAd.wrapperURL);
        // Each wrapper starts its own fetch; onHTTPAdTaskCompleted hands the response to whatever
        // baseVastParser holds at that time.
        taskGetAd = new GetHTTPAdTask();
        taskGetAd.setOnTaskCompletedListener(this);

        // The parser for this wrapper is linked to its parent, so a failed fetch can move on to
        // the next wrapper. It is set before the fetch starts, so the completion sees it.
        baseVastParser = new VastParser(this, wrapperAd);

        if (parser != null) {
            baseVastParser.setParent(parser);
        }
        taskGetAd.execute(wrapperAd.wrapperURL);
    }

    @Override
    public void onVASTStructureCompleted(Vast leafAd) {
        MelsadexLog.d(TAG, "-----------------------------");
        MelsadexLog.d(TAG, "VAST tree fully parsed");
        MelsadexLog.d(TAG, "VAST tree has valid ad");
        MelsadexLog.d(TAG, "-----------------------------");

        mVast = leafAd;
        parserFinishedState = VastParser.ParserFinishedState.onVASTStructureCompleted;
    }

    @Override
    public void onVASTParsingFailed(VastParser failledXMLParser) {
        parserFinishedState = VastParser.ParserFinishedState.onVASTParsingFailed;
    }

    @Override
    public void onVASTNoAd() {
        MelsadexLog.d(TAG, "-----------------------------");
        MelsadexLog.d(TAG, "VAST tree fully parsed");
        MelsadexLog.d(TAG, "VAST has no ad content");
        MelsadexLog.d(TAG, "-----------------------------");

        parserFinishedState = VastParser.ParserFinishedState.onVASTNoAd;
    }

    /**
     * Parses the fetched wrapper response with the child parser created in onVASTWrapperExplore.
     */
    @Override
    public void onHTTPAdTaskCompleted(InputStream result) {
        ParseVastTask task = new ParseVastTask();
        task.setVastParser(baseVastParser);
        task.execute(result);
    }

    @Override
    public void onHTTPAdTaskFailed(int errorCode) {
        // Every failed fetch reports a failure, and the parser then moves on to the next wrapper,
        // so the listener may get a further outcome afterwards.
        vastRequestListener.onVASTFailed(errorCode, "Could not retrieve VAST");
        if (errorCode == VAST_STATUS_NETWORK_FAILED_TIMEOUT) {
            hadOnceTimeout = true;
        }


        //NEXT WRAPPER
        baseVastParser.handleNextWrapperAd();
    }

}
