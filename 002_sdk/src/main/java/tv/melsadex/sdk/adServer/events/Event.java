package tv.melsadex.sdk.adServer.events;

import java.util.Date;

/** Represents a system event which might be reported to the Melsadex events server */
public class Event implements Comparable<Event> {
	/** Defines constants for the current state of an event */
	public enum EventState {
		ERROR, SENDING_FIRST_TIME
	}

	/** Defines constants for the source of an event */
	public enum EventSourceType {
		PERSISTENT_QUEUE, REALTIME_QUEUE
	}

	/** Event ID */
	private long id = -1;
	/** Event URL */
	private String url;
	/** Creation date */
	private Date creationDate;
	/** Last sending date */
	private Date lastSending;
	/** Current failure count */
	private int failureCount;
	/** Event source */
	private EventSourceType eventSource = EventSourceType.REALTIME_QUEUE;
	/** Current state */
	private EventState state = EventState.SENDING_FIRST_TIME;

	/** Constructor */
	public Event(String url) {
		// The event source keeps its default, REALTIME_QUEUE.
		this.url = url;
		this.creationDate = new Date();
		// Epoch time (0 ms) until a sending attempt is recorded.
		this.lastSending = new Date(0);
		this.failureCount = 0;
	}

	/** Constructor */
	public Event(EventSourceType eventSource) {
		this.creationDate = new Date();
		this.lastSending = new Date(0);
		this.failureCount = 0;
		this.eventSource = eventSource;
	}

	/** Getter of {@link #creationDate} */
	public Date getCreationDate() {
		return creationDate;
	}

	/** Setter of {@link #creationDate} */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/** Getter of {@link #lastSending} */
	public Date getLastSending() {
		return lastSending;
	}

	/** Setter of {@link #lastSending} */
	public void setLastSending(Date lastSending) {
		this.lastSending = lastSending;
	}

	/** Getter of {@link #url} */
	public String getUrl() {
		return url;
	}

	/** Setter of {@link #url} */
	public void setUrl(String url) {
		this.url = url;
	}

	/** Getter of {@link #failureCount} */
	public int getFailureCount() {
		return failureCount;
	}

	/** Setter of {@link #failureCount} */
	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/** Getter of {@link #id} */
	public long getId() {
		return id;
	}

	/** Setter of {@link #id} */
	public void setId(long id) {
		this.id = id;
	}

	/** Comparator by {@link #eventSource} */
	public int compareTo(Event another) {
		// A PriorityBlockingQueue hands out the smallest element first, so PERSISTENT_QUEUE events
		// (ordinal 0) are dequeued before REALTIME_QUEUE ones (ordinal 1). Reordering the enum
		// constants reverses that priority.
		return this.eventSource.ordinal() - another.eventSource.ordinal();
	}

	/** Getter of {@link #eventSource} */
	public EventSourceType getEventSource() {
		return eventSource;
	}

	/** Setter of {@link #eventSource} */
	public void setEventSource(EventSourceType eventSource) {
		this.eventSource = eventSource;
	}

	/** Getter of {@link #state} */
	public EventState getState() {
		return state;
	}

	/** Setter of {@link #state} */
	public void setState(EventState state) {
		this.state = state;
	}

}
