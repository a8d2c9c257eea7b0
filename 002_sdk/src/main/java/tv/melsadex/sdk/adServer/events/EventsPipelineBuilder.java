package tv.melsadex.sdk.adServer.events;

import android.content.Context;

import java.util.concurrent.PriorityBlockingQueue;

import tv.melsadex.sdk.util.DefaultNetworkMonitor;

/** This class is responsible for assembling an event sending pipeline */
public class EventsPipelineBuilder {

	/** Private Constructor. This class should NOT be instantiated */
	private EventsPipelineBuilder() {
	}

	/**
	 * Builds an EventsSender backed by an EventsStorage that shares its
	 * sending queue
	 * 
	 * @return The EventsSender of the pipeline
	 */
	public static EventsSender buildEventsSender(Context ctx) {
		// Create an empty events queue shared by the storage and the sender
		PriorityBlockingQueue<Event> eventsSendingQueue = new PriorityBlockingQueue<Event>();

		// Build a network changes monitor
		DefaultNetworkMonitor networkMonitor = new DefaultNetworkMonitor(ctx);

		// Return the start of the pipeline
		return new EventsSender(ctx,
				new EventsStorage(ctx, eventsSendingQueue), eventsSendingQueue,
				networkMonitor);
	}
}
