package tv.melsadex.sdk.adServer.events;

import android.app.Activity;
import android.content.Context;

import tv.melsadex.sdk.publisher.MelsadexLog;

/** This class is in charge to report events to our server */
public class EventTracker {

	private static final String TAG = "EventTracker";
	private static Object monitor = new Object();
	private static EventTracker theInstance;
	private EventsSender eventsSender;

	private Context ctx;

	/** Constructor */
	private EventTracker(Context ctx) {
		this.ctx = ctx;
		this.eventsSender = EventsPipelineBuilder.buildEventsSender(ctx);
	}

	/** Retrieves an EventTracker instance for a given context */
	public static EventTracker getInstance(Context ctx) {
		synchronized (monitor) {
			// The instance is held statically for the life of the process, so an Activity context
			// given here would be kept.
			if (ctx instanceof Activity) {
				MelsadexLog.e(TAG, "Use Application Context not Activity Context");
			}
			// Only the first caller's context is used, and later contexts are ignored.
			if (theInstance == null) {
				theInstance = new EventTracker(ctx);
			}
		}
		return theInstance;
	}

	/** Tracks an event in our backend */
	public void sendEvent(Event event) {
		eventsSender.sendEvent(event);
	}

	/** Stops the events tracking process */
	public void stop() {
		eventsSender.stop();
	}

	/** Starts the events tracking process */
	public void start() {
		eventsSender.start();
	}

}
