package net.alrato.omnisinterface.DBSQLite;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DBRequestQueue; This class houses a request queue whereby new requests are added to the end of the queue and processed from the front.
 */
class DBRequestQueue
{
//region :=============================== Member Variables ======================================

    /**
     * The private sRequest class contains the data required for a single database request.
     */
    private class sRequest
    {
        /**
         * Nodes form a singly linked FIFO list. mRequestQueue is the head, where requests are read
         * and removed.
         */
        String request; // The request
        sRequest next;  // Pointer to the next request.
    }

    /**
     * A flag, not a Java lock. lockQueue waits in 250 ms sleeps until it is clear, then sets it, in
     * one atomic step, so two threads never hold it together.
     */
    private final AtomicBoolean mQueueMutex = new AtomicBoolean ( false );
    private sRequest mRequestQueue = null;

//endregion

// region :=============================== Queue Locking Functions ================================

    private void lockQueue ( )
    {
        // An interrupt is kept for the thread to see, and the wait carries on.
        while ( !mQueueMutex.compareAndSet ( false, true ) )
        { try
        { Thread.sleep ( 250 ); }
        catch ( InterruptedException e )
        { Thread.currentThread ( ).interrupt ( ); } }
    }

    private void unlockQueue ( )
    { mQueueMutex.set ( false ); }

//endregion

//region :=============================== Public Queue Functions ================================

    /**
     * The addRequest function adds a new database request to the queue (the request must be a string value formatted as JSON text).
     *
     * @param pRequest The request (JSON object).
     * @return True/False - request added to queue.
     */
    public boolean addRequest(String pRequest)
    {
        // An empty request is refused with false. A null request throws NullPointerException.
        if ( pRequest.isEmpty ( ) )
        { return false; }

        lockQueue ( );
        sRequest newRequest = mRequestQueue;

        // Start a new queue, or walk to the end of the list and append the new request there.
        if ( mRequestQueue == null )
        {
            mRequestQueue = new sRequest ( );
            newRequest = mRequestQueue;
        }
        else
        {
            // Walks to the tail on every add, so appending costs time proportional to the queue
            // length.
            while ( newRequest.next != null )
            { newRequest = newRequest.next; }
            newRequest.next = new sRequest ( );
            newRequest = newRequest.next;
        }

        newRequest.request = pRequest;
        newRequest.next = null;
        unlockQueue ( );
        return true;
    }

    /**
     * This public function gets the next request in the queue but does not actually remove it from the queue.
     *
     * @return The next request in the queue or null if no request is in queue.
     */
    public String getRequest()
    {
        // Peeks only. The head stays queued until removeRequest, so consumers process first and
        // then remove. If nothing is in the queue, null is returned.
        lockQueue ( );
        String request = ( mRequestQueue == null ) ? null : mRequestQueue.request;
        unlockQueue ( );
        return request;
    }

    /**
     * This public function removes the next request in the queue.
     */
    public void removeRequest()
    {
        // Removing from an empty queue does nothing.
        lockQueue ( );
        if ( mRequestQueue != null )
        {
            if ( mRequestQueue.request != null )
            { mRequestQueue.request = null; }
            mRequestQueue = mRequestQueue.next;
        }
        unlockQueue ( );
    }

//endregion

} // End Request Queue Class
