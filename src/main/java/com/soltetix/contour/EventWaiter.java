package com.soltetix.contour;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Manages event waiting and synchronization for BLE operations in the Contour system.
 *
 * This class implements a thread-safe event waiting mechanism that allows
 * components to wait for specific events to occur. It provides methods to:
 * - Post events into the event queue
 * - Wait for specific events with timeout support
 * - Flush all pending events
 *
 * The implementation uses an internal EventSet class to manage event storage
 * and matching, with thread synchronization handled through synchronized methods.
 */
class EventWaiter implements ActivityCallbacks {
    /**
     * Waits synchronize on this EventWaiter while the list is guarded by EventSet's own lock;
     * posting and taking take this EventWaiter's lock before EventSet's.
     */
    private EventSet events = null;

    /**
     * Constructor for EventWaiter. Initializes the internal EventSet.
     */
    public EventWaiter() {
        events = new EventSet();
    }

    /**
     * Checks if the waiting operation has exceeded the specified timeout.
     * @param start Start time in milliseconds
     * @param testTimeoutMillis Timeout duration in milliseconds
     * @return 0 if not timed out, -2 if timed out
     */
    private long timedOut(long start, long testTimeoutMillis) {
        long now = System.currentTimeMillis();
        long spent = now - start;
        // Returns -2 once elapsed time reaches the limit; e.g. start 1000, limit 500, now 1500
        // gives -2.
        if (spent < testTimeoutMillis) {
            return 0;
        }
        return -2;
    }

    /**
     * Dispatches a request to check if events in the given set exist and removes them if found.
     *
     * This method calls the private takeEvents() method which attempts to find and remove
     * any events that match the provided set.
     *
     * @param eventSet Vector containing event IDs to search for
     * @return Event ID if found, or appropriate status code if not found
     */
    private int checkEvents(Vector<Integer> eventSet) {
        return this.takeEvents(eventSet);
    }

    /**
     * Dispatches a request to clear all events from the internal event list.
     *
     * This method calls clearEvents() to flush all pending events.
     *
     * @return 0 for success, -1 for error.
     */
    private int flushEvents() {
        return this.clearEvents();
    }

    /**
     * Dispatches a request to add an event and notify all waiting threads.
     *
     * This method adds the event and then wakes up all waiters, allowing them to
     * check if their desired events have been posted.
     *
     * @param event The event ID to add to the queue
     * @return 0 for success, or appropriate error code
     */
    private synchronized int postAndNotify(int event) {
        int result = this.addEvent(event);
        notifyWaiters();
        return result;
    }

    /**
     * Adds an event to the internal event list.
     *
     * This method delegates to the EventSet object's addEvent method.
     *
     * @param event The event ID to add
     * @return 0 for success, or appropriate error code
     */
    private int addEvent(int event) {
        return this.events.addEvent(event);
    }

    /**
     * Dispatches a request to clear all events from the internal event list.
     *
     * This method delegates to the EventSet object's clearEvents method.
     *
     * @return 0 for success, -1 for error
     */
    private int clearEvents() {
        return this.events.clearEvents();
    }

    /**
     * Removes the first pending event that matches the specified event set.
     *
     * This method is synchronized and delegates to the EventSet object's takeMatch method.
     *
     * @param eventSet Vector containing event IDs to match against
     * @return Event ID if a match is found, or appropriate status code if not found
     */
    private synchronized int takeEvents(Vector<Integer> eventSet) {
        return this.events.takeMatch(eventSet);
    }

    /**
     * Notifies all threads that can be signaled.
     */
    private synchronized void notifyWaiters() {
        notifyAll();
    }

    /**
     * Waits for a signal on a synchronized object with timeout.
     *
     * @param timeout Timeout in milliseconds
     * @throws InterruptedException if the thread is interrupted
     */
    private synchronized void waitTimeout(long timeout) throws InterruptedException {
        wait(timeout);
    }

    /**
     * Waits for a notification or until the specified timeout elapses.
     * @param timeout - maximum wait in milliseconds
     * @return 0 for success or -1 if interrupted
     */
    private int awaitEvent(long timeout) {
        int result = -1;
        try {
            waitTimeout(timeout);
            result = 0;
        } catch (InterruptedException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Flushes all pending events from the event queue.
     * This method calls the private flushEvents() method.
     */
    public void flush() {
        flushEvents();
    }

    /**
     * Posts an event to the event queue and wakes all waiting threads.
     *
     * @param event The event ID to add to the queue
     */
    public void postEvent(int event) {
        this.postAndNotify(event);
    }

    /**
     * Waits for any event in the specified event set to occur.
     *
     * @param eventsToWait A Vector containing the event IDs to wait for
     * @param timeoutMillis The maximum time to wait for an event, in milliseconds
     * @return The ID of the occurred event.
     *         Returns -1 if the event set is null or empty, or the wait was interrupted or failed.
     *         Returns -2 if the timeout is below 1 or the timeout elapsed.
     */
    public synchronized int waitForEvent(Vector<Integer> eventsToWait, long timeoutMillis) {
        long duration = 0;
        int result;
        long start = 0;

        if(eventsToWait == null) {
            return -1;
        }

        // Zero or negative timeouts report a timeout without checking for already pending events.
        if (timeoutMillis < 1) {
            return -2;
        }

        if(eventsToWait.size() < 1) {
            return -1;
        }

        // A pending match is returned at once, before any wait; -3 and -4 lead into the timed
        // wait.
        result = checkEvents(eventsToWait);

        if (result == -1) {
            return -1;
        }

        if (result >= 0) {
            return result;
        }

        start = System.currentTimeMillis();
        duration = timeoutMillis;

        // The remaining time is recomputed after each wake: with 5000 ms and a wake at 1200 ms,
        // the next wait is 3800 ms.
        while (duration >= 1) {
            // The check and this wait run under the same lock as posting, so no notify is missed.
            if (awaitEvent(duration) == -1) {
                return -1;
            }

            duration = timeoutMillis - (System.currentTimeMillis() - start);

            result = checkEvents(eventsToWait);
            if (result == -1) {
                return -1;
            }

            // Timeout is checked after re-checking events, so an event pending at the limit is
            // still returned.
            if (result < 0 && timedOut(start, timeoutMillis) == -2) {
                return -2;
            }

            // -3: nothing pending, -4: no pending event matches yet
            if (result == -3 || result == -4 || result < 0) {
                continue;
            }

            System.currentTimeMillis();

            if (result >= 0) {
                // The waiting thread was woken with a given eventToken result
                return result;
            }
            return -2;
        }

        return -2;
    }

    /**
     * Internal class to manage a set of events, ensuring thread-safe addition,
     * clearing, and matching operations.
     */
    class EventSet {

        private final byte opAdd = 1;
        private final byte opTake = 2;
        private final byte opClear = 3;

        private LinkedList<Integer> pending = null;

        public EventSet() {
            pending = new LinkedList<Integer>();
        }

        private int addEvent(int event) {
            return dispatch(opAdd, event, null);
        }

        private int clearEvents() {
            return dispatch(opClear, 0, null);
        }

        private int takeMatch(Vector<Integer> matchEvents) {
            return dispatch(opTake, 0, matchEvents);
        }

        /**
         * Try to add an event into the internal event list
         * @param event - New event to add to the list
         *
         * @return 0 for success or -1 if it is already pending or on error.
         */
        private int tryAddEvent(int event) {
            boolean containsKey = false;
            boolean result = false;
            int returnValue = -1;

            try {

                // Duplicates are refused: each event code is pending at most once, so posting it
                // twice before a take is the same as once.
                containsKey = pending.contains(event);
                if (!containsKey) {
                    result = pending.add(event);
                }

                if (result) {
                    returnValue = 0;
                }

            } catch (RuntimeException e) {

                returnValue = -1;

            }
            return returnValue;
        }

        /**
         * Clear the events linked list.
         *
         * @return 0 for success or -1 for error.
         */
        private int clearAll() {
            int clearResult = -1;
            try {

                // Safely clear the events list.
                pending.clear();
                clearResult = 0;

            } catch (RuntimeException e) {
                clearResult = -1;
            }

            return clearResult;
        }

        /**
         * Removes the first event of the compare list that is pending.
         *
         * @return the matched event, -3 if nothing is pending, -4 if nothing matched
         */
        private int removeMatch(Vector<Integer> compare) {
            int eventToken = -3;

            // Found any match between the items in the pending
            // list and the items in the compare list
            int compareLen = compare.size();

            // Check if pending list is empty
            if (pending.size() < 1) {
                return -3;
            }

            //In case of multiple events set
            for (int i = 0; i < compareLen; i++) {
                Integer candidate = compare.elementAt(i);
                boolean found;
                try {
                    found = pending.contains(candidate);
                } catch(RuntimeException e)
                {
                    break;
                }
                //If the event is already received
                if (found) {
                    //Get the event number
                    eventToken = candidate;
                    //Remove the event from pending
                    pending.remove(candidate);
                    break;
                }
            }

            // With an empty compare list -3 is kept; otherwise no match becomes -4.
            if (eventToken == -3) {
                if (compareLen > 0) {
                    eventToken = -4;
                }
            }

            return eventToken;
        }

        /**
         * Dispatch an operation using the given event and data.
         * @param op - The operation to perform.
         * @param event - The event to add, for the add operation.
         * @param data - Data required for the operation.
         * @return An integer representing the result of the operation.
         */
        private synchronized int dispatch(byte op, int event, Vector<Integer> data) {
            // An unknown op leaves -2, the same value callers read as a timeout.
            int result = -2;

            // Dispatch the event operations to their respective functions
            if(op == opAdd) {
                result = tryAddEvent(event);
            } else if(op == opTake) {
                result = removeMatch(data);
            } else if(op == opClear) {
                result = clearAll();
            }

            return result;
        }
    }
}
