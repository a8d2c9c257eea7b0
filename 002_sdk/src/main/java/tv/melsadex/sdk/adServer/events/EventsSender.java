/*
 * Sends stored tracking events over the network. sendEvent only hands an event to the storage;
 * worker threads created by start() run processingLoop, which takes events from a priority queue
 * shared with the storage and sends each one as an HTTP GET. A 200 response deletes the event from
 * storage. Any other result updates it as failed until its failure count would pass
 * MAX_RETRY_COUNT, and then it is deleted. start() starts the storage before the threads, and
 * stop() joins the threads before stopping the storage.
 */
package tv.melsadex.sdk.adServer.events;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.NetworkMonitorInterface;
import tv.melsadex.sdk.util.TimeMeasure;

/** This class is responsible for sending events to the network */
@SuppressLint("UseValueOf")
public class EventsSender implements Runnable {

	private static final String TAG = "EventsSender";
	/**
	 * Poll wait in milliseconds; an empty poll triggers a reload from storage, so an idle sender
	 * rechecks storage about every 10 seconds.
	 */
	private static final long SENDING_LOOP_TIMEOUT = 10000;
	/**
	 * Socket timeout in milliseconds, boxed because setParameter takes an Object.
	 */
	private static final Integer HTTP_REQUEST_TIMEOUT = new Integer(6000);
	/**
	 * Compared with getFailureCount() + 1, so an event already at 5 failures that fails again (6 >
	 * 5) is deleted, while one at 0 is updated as failed.
	 */
	private static final int MAX_RETRY_COUNT = 5;
	private static final int SENDER_THREADS_COUNT = 1;


	/**
	 * tryLock lets only one thread load from storage at a time; a thread that finds a load running
	 * skips it instead of waiting.
	 */
	private Lock loadFromStorageMonitor = new ReentrantLock();

	private PriorityBlockingQueue<Event> eventsQueue;
	private EventsStorageInterface eventsStorage;
	private NetworkMonitorInterface networkMonitor;

	Context context;
	/**
	 * One slot per sender thread; null means not started or already joined by stop().
	 */
	Thread[] networkThread = new Thread[SENDER_THREADS_COUNT];

	/** Creates a new EventSender */
	public EventsSender(Context context, EventsStorageInterface eventsStorage,
			PriorityBlockingQueue<Event> eventsSendingQueue,
			NetworkMonitorInterface networkMonitor) {
		this.context = context;
		this.eventsStorage = eventsStorage;
		this.eventsQueue = eventsSendingQueue;
		this.networkMonitor = networkMonitor;
	}

	/** {@inheritDoc} */
	public void run() {
		processingLoop();
	}

	/** Stores an event so that it gets sent to Melsadex' server */
	public void sendEvent(Event event) {
		this.eventsStorage.asyncStoreEvent(event);
	}

	/** Implements the events processing loop */
	public void processingLoop() {
		// Events stay in storage while offline; the first load happens only with network.
		if (isNetworkAvailable()) {
			loadEventsFromStorage();
		}
		while (!Thread.currentThread().isInterrupted()) {
			try {
				TimeMeasure tm = TimeMeasure.start();
				Event e = eventsQueue.poll(SENDING_LOOP_TIMEOUT,
						TimeUnit.MILLISECONDS);
				tm.log("Dequeueing for sending took ");

				// An event polled while offline is neither sent, deleted nor marked failed here;
				// it leaves the queue and returns only if a later load lists it again.
				if (!isNetworkAvailable()) {
					continue;
				}

				if (e != null) {
					tm.reset();
					sendEventRequest(e);
					tm.log("Send event took ");
				} else {
					// A null result means the poll timed out with an empty queue.
					loadEventsFromStorage();
				}

			} catch (InterruptedException e1) {
				// poll clears the interrupt flag when it throws, so it is set again for the while
				// condition to end the loop.
				Thread.currentThread().interrupt();
			} catch (Exception e2) {
				MelsadexLog.e(TAG,
						"Exception in events processing loop: " + e2.getMessage());
			}
		}
		MelsadexLog.d(TAG, "Events delivery thread stopped");
	}

	/** Sends an event url to the servers */
	private void sendEventRequest(Event event) {
		// A new client for each request; its connection manager is shut down in the finally block.
		HttpClient httpClient = new DefaultHttpClient();
		// Send the data to the endpoint

		boolean success = false;
		try {
			httpClient.getParams().setParameter("http.socket.timeout",
					HTTP_REQUEST_TIMEOUT);

			HttpGet getRequest = new HttpGet(event.getUrl());
			HttpResponse httpResponse = httpClient.execute(getRequest);
			// Only status 200 counts as success; other codes, including other 2xx codes, go down
			// the failure path.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				success = true;
			}
		} catch (Exception e) {
			MelsadexLog.e(TAG,
					"Failed to send event with ID " + event.getId()
							+ " with URL=" + event.getUrl() + " Message: "
							+ e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if (success) {
			deleteEventFromStorage(event);
		} else {
			int failureCount = event.getFailureCount() + 1;
			if (failureCount > MAX_RETRY_COUNT) {
				deleteEventFromStorage(event);
			} else {
				eventsStorage.syncUpdateFailedEvent(event);
			}
		}
	}

	/**
	 * Storage deletes in batches, so the single event is wrapped in a list.
	 */
	protected void deleteEventFromStorage(Event event) {
		List<Event> list = new ArrayList<Event>();
		list.add(event);
		eventsStorage.syncDeleteEvents(list);
	}

	/** Loads events from storage */
	private void loadEventsFromStorage() {
		if (this.loadFromStorageMonitor.tryLock()) {
			try {
				List<Event> events = eventsStorage.syncGetPendingEvents();
				for (Event e : events) {
					// The queue is unbounded, so put does not block. Event.compareTo orders by
					// source ordinal, so PERSISTENT_QUEUE events are taken before REALTIME_QUEUE
					// ones.
					this.eventsQueue.put(e);
				}
			} finally {
				this.loadFromStorageMonitor.unlock();
			}
		}
	}

	/** Checks if the current network is available */
	private boolean isNetworkAvailable() {
		return this.networkMonitor.isNetworkAvailable();
	}

	/** Checks if any sender thread is running */
	public boolean isRunning() {
		for (int i = 0; i < SENDER_THREADS_COUNT; i++) {
			if ((this.networkThread[i] != null)
					&& (this.networkThread[i].isAlive())) {
				return true;
			}
		}
		return false;
	}

	/** Stops the event sender */
	public void stop() {
		// All threads are interrupted first so each loop ends at its next poll or check, and then
		// each one is joined.
		if (isRunning()) {
			// Try to interrupt all the running threads
			for (int i = 0; i < SENDER_THREADS_COUNT; i++) {
				if (this.networkThread[i] != null) {
					this.networkThread[i].interrupt();
				}
			}
			// Join on all of them
			boolean error = true;
			// If the stopping thread is interrupted during join, the interrupt is swallowed and
			// joining restarts until every slot is null.
			while (error) {
				try {
					boolean hasMoreThreads = false;
					do {
						hasMoreThreads = false;
						for (int i = 0; i < SENDER_THREADS_COUNT; i++) {
							if (this.networkThread[i] != null) {
								hasMoreThreads = true;
								this.networkThread[i].join();
								this.networkThread[i] = null;
							}
						}
					} while (hasMoreThreads);
					error = false;
				} catch (InterruptedException e) {
					// no issue just retry
				}
			}
		}
		// The storage is stopped even when no sender thread was running.
		this.eventsStorage.stop();
	}

	/** Starts the sender */
	public void start() {
		// The storage is started if needed even when sender threads are already alive; new threads
		// are created only when none are alive, so calling start twice does not add threads.
		if (!this.eventsStorage.isRunning()) {
			this.eventsStorage.start();
		}
		if (isRunning()) {
			return;
		}

		for (int i = 0; i < SENDER_THREADS_COUNT; i++) {
			// Every thread runs this object's run, sharing the queue, storage and load lock.
			this.networkThread[i] = new Thread(this);
			this.networkThread[i].start();
		}
	}
}
