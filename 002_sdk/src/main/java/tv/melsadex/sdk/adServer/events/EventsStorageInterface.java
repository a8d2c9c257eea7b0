package tv.melsadex.sdk.adServer.events;

import java.util.List;

/**
 * Interface for the local storage of events.
 */

public interface EventsStorageInterface {
        /** Store an event in the local storage
     * @param trackingEvent The event to be stored
     */
    void asyncStoreEvent(Event trackingEvent);

    /**
     * Synchronously store the event in parameter
     * @param event The event to be stored
     * @return true if the storage succeeded
     */
    boolean syncStoreEvent(Event event);


    /**
     * Synchronously perform a query to fetch all events that needs to be sent.
     * @return A list that can be empty but not null containing the failed events needing to be sent
     */
    List<Event> syncGetPendingEvents();

    /**
     * Synchronously updates an event to mark that it's sending has failed
     * @param failedEvent The event that has failed to be sent
     * @return The number of rows affected, 0 if none
     */
    int syncUpdateFailedEvent(Event failedEvent);

    /**
     * Synchronously delete events given in the parameter of this method
     * @param evs A list of events that we want to delete from storage
     * @return The number of rows affected
     */
    int syncDeleteEvents(List<Event> evs);

    /**
     * Cleansing method used at startup of storage
     * @return An integer representing the number of events updated
     */
    int syncMarkEventsAsErrored();

    /**
     * Method used to stop the storage. Also stop the async event enqueuing thread.
     */
    void stop();

    /**
     * Method used to start the storage. Also start the async event enqueuing thread.
     */
    void start();

    /**
     * Returns true if the storage is running
     * @return true if running
     */
    boolean isRunning();

}
