package tv.melsadex.sdk.adServer.events;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * This class is responsible for fetching events from the processing queue and
 * store them on low speed media
 */
public abstract class AsyncStorageWriter implements Runnable {

	private static final String TAG = "AsyncStorageWriter";

	/**
	 * Timeout to wait on the dequeue operation so that the interruption flag
	 * is checked regularly
	 */
	private static final long WRITER_THREAD_TIMEOUT_VALUE = 500;

	/** Events writing thread */
	private Thread runningThread;

	/** Event Queue from which to fetch events to be serialized */
	private BlockingQueue<Event> eventSerializationQueue;

	/**
	 * Creates a new AsyncStorageWriter with the provided queue
	 */
	public AsyncStorageWriter(BlockingQueue<Event> eventQueue) {
		this.eventSerializationQueue = eventQueue;
		// The writer thread starts here, before any subclass constructor body has run, and it
		// calls eventsCleansing and writeEvent from that thread.
		runningThread = new Thread(this);
		runningThread.start();
	}

	/** {@inheritDoc} */
	public void run() {
		if (this.eventSerializationQueue == null) {
			MelsadexLog.v(TAG, "writer needs a non-null data queue");
			return;
		}

		// Runs once, before any queued event is written.
		eventsCleansing();
		// Writer loop
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Fetch the next event from the queue or timeout and continue
				Event data = eventSerializationQueue.poll(
						WRITER_THREAD_TIMEOUT_VALUE, TimeUnit.MILLISECONDS);
				if (data != null) {
					// Serialize the event to disk
					boolean written = writeEvent(data); 
					if (!written) {
						MelsadexLog.e(TAG, "Failed to serialize event to db");
					}
				}
			} catch (InterruptedException e1) {
				// Restore the interruption flag so the loop ends
				Thread.currentThread().interrupt();
			}
		}

		// Write the rest of the events in the queue on disk before finishing
		if (!eventSerializationQueue.isEmpty()) {
			// After an interrupt, whatever is still queued is drained and written, so stopping
			// does not lose already queued events.
			ArrayList<Event> pendingEvents = new ArrayList<Event>();
			eventSerializationQueue.drainTo(pendingEvents);
			for (Event e : pendingEvents) {
				boolean written = writeEvent(e); 
				if (!written) {
					MelsadexLog.e(TAG,
							"Failed to serialize event to db while flushing the queue");
				}
			}
		}
	}

	/**
	 * Checks if the writer is running
	 */
	public boolean isRunning() {
		if (runningThread != null) {
			return runningThread.isAlive();
		} else {
			return false;
		}
	}

	/**
	 * Writes an event to the underlying storage
	 * 
	 * @return True if the event was serialized correctly, false otherwise
	 */
	public abstract boolean writeEvent(Event event);

	/**
	 * Iterates to validate existing events in the underlying storage
	 */
	public abstract void eventsCleansing();

	/**
	 * Stops the writer
	 */
	public void stop() {
		if (!isRunning()) {
			return;
		}
		// The interrupt ends the loop in run(), which then flushes the queue.
		runningThread.interrupt();

		boolean error = true;
		// Waits until the flush in run() has finished. An interrupt of the calling thread only
		// restarts the wait.
		while (error) {
			try {
				runningThread.join();
				error = false;
			} catch (InterruptedException e) {
				// no issue just retry
			}
		}

	}
}
