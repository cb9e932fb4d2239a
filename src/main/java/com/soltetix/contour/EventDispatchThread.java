package com.soltetix.contour;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread for dispatching events in the BLE communication system.
 * 
 * This class provides a thread that dispatches queued events
 * to a target object for processing. It manages event queueing,
 * thread synchronization, and event dispatch operations.
 */
public class EventDispatchThread extends Thread {

    // Thread-safe event queue for pending events (storage for events)
    private List<Object> queue = null;

    // Thread ID for priority management
    private long threadId = 0;

    // Ready signal flag to coordinate with the waiting thread
    private boolean ready = false;

    // Thread synchronization lock
    private Lock lock = null;
    // Thread synchronization condition
    private Condition condition = null;

    // The object that will process the events (for dispatch operations)
    private Object owner = null;

    /**
     * The owner is cast to DeviceSynchronizer on every dispatch, so any other non-null type fails
     * there.
     */
    public EventDispatchThread(Object owner){

        this.owner = owner;

        // Each access still locks the list explicitly, so compound steps stay consistent with
        // enqueue and clear.
        queue = Collections.synchronizedList(new LinkedList<Object>());

        // Non-fair lock
        lock = new ReentrantLock();
        // Create a condition variable on the lock
        condition = lock.newCondition();

    }

    /**
     * Signals the ready state to notify waiting threads.
     */
    private synchronized void signalReady() {
        // Setting ready under the lock means a signal sent before the thread waits is not lost;
        // awaitReady sees the flag and skips the wait.
        lock.lock();
        ready = true;
        condition.signal();
        lock.unlock();
    }

    /**
     * Waits for the ready signal, blocking until signal is received.
     * 
     * @throws InterruptedException if thread is interrupted while waiting
     */
    private void awaitReady() throws InterruptedException {
        lock.lock();
        // A single if rather than a loop: a spurious wakeup also counts as ready.
        if (!ready) {
            condition.await();
        }
        // Clears the flag so one signal drives exactly one dispatch pass.
        ready = false;
        lock.unlock();
    }

    /**
     * Dispatches all events in the queue to the owner object.
     * This method is called when the thread has been signaled and
     * needs to process all pending events in the queue.
     */
    private void dispatchAll() {
        Object target = owner;
        Object event = null;
        // Drains until empty, so events enqueued during dispatch are handled in the same pass.
        while (true) {
            event = dequeue();
            if (event == null) {
                break;
            }
            // With no owner, queued events are still removed but discarded.
            if (target != null) {
                DeviceSynchronizer synchronizer = (DeviceSynchronizer) target;
                synchronizer.handleQueuedCommand(event);
            }
        }
    }

    /**
     * Awaits the ready signal for the next event processing cycle.
     * 
     * @return true if signal was received, false if thread was interrupted
     */
    private boolean awaitNext() {
        boolean result = false;
        try {
            awaitReady();
            result = true;
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    /**
     * Starts the event dispatch thread.
     * 
     * @return true if thread started successfully, false otherwise
     */
    public boolean startThread() {
        boolean result = false;
        try {
            this.start();
            result = true;
        } catch (RuntimeException re) {
            result = false;
        }
        return result;
    }

    /**
     * Adds an event to the back of the queue for processing.
     * 
     * @param entry Object event to be queued for dispatch
     */
    public void enqueue(Object entry) {
        synchronized(queue) {
            queue.add(entry);
        }
    }

    /**
     * Adds an event to the front of the queue for priority processing.
     * 
     * @param entry Object event to be queued with highest priority
     */
    public void enqueueFirst(Object entry) {
        synchronized(queue) {
            // Index 0 puts the entry ahead of all queued entries; repeated calls run in reverse
            // order of enqueueing.
            queue.add(0, entry);
        }
    }

    /**
     * Clears all pending events from the queue.
     * This method removes all events that are waiting to be processed.
     */
    public void clearQueue() {
        synchronized(queue) {
            queue.clear();
        }
    }

    /**
     * Removes and returns the next event from the queue.
     * 
     * @return Object next event to process, or null if queue is empty
     */
    public Object dequeue() {
        Object event = null;
        boolean isEmpty = false;
        // Emptiness check and removal take the lock separately; the removal checks again under its
        // lock, so a clearQueue between them yields null instead of a failed remove(0).
        synchronized(queue) {
            isEmpty = queue.isEmpty();
        }
        if (isEmpty) {
            event = null;
        } else {
            synchronized(queue) {
                event = queue.isEmpty() ? null : queue.remove(0);
            }
        }
        return event;
    }

    /**
     * Signals that the thread is ready to process the next set of events.
     * This method notifies the thread to start processing all queued events.
     * 
     * @return true once the signal was sent
     */
    public boolean signalNext() {
        signalReady();
        return true;
    }

    /**
     * Resets the priority of this dispatch thread to normal priority (5)
     * when called from the dispatch thread itself.
     */
    public void raisePriority() {
        // Acts only when called on the dispatch thread itself, after run() has recorded its id.
        if ((this.threadId == Thread.currentThread().getId()) && (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY)) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Main thread execution loop that continuously processes events.
     * This method runs in a loop, waiting for signals and dispatching
     * events to the owner object.
     */
    @Override
    public void run() {
        threadId = Thread.currentThread().getId();
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        while(true) {
            // Read without the lock, so a set flag is picked up without waiting; the lock path
            // handles the rest.
            if (ready) {
                ready = false;
            } else {
                if (!awaitNext()) {
                    break;
                }
            }
            dispatchAll();
        }

    }

}
