package net.alrato.omnisinterface.DBSQLite;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the worker thread that runs queued JSON requests against DBSQLite and posts JSON results to
 * the handler.
 */
public class DBInterface
{
    public Context mContext;
    private DBRequestThread mDbRequestThread;

    /**
     * Countdown decremented once per request-loop pass. While it is above zero, syncinit, sync and
     * unrecognised requests get a timeout error instead of running.
     */
    public int mInTimeout;


//region :=================================== Constructor/Close =======================================

    /**
     * DBInterface; A separate thread is used to handle the request to the SQLite database.
     *
     * @param context             The application context
     * @param handler             The response handler
     * @param dbName              The database name including the current path
     * @param phoneGUID           The unique ID of the phone or device.
     */
    public DBInterface ( Context context, Handler handler, String dbName, String phoneGUID )
    {
        mContext = context;
        // DBSQLite is constructed on the caller's thread; logon and all requests run on the
        // worker.
        mDbRequestThread = new DBRequestThread ( handler, dbName, phoneGUID, this );
        mDbRequestThread.start ( );
    }

    /**
     * Close request thread.
     */
    public void close ( )
    {
        if ( mDbRequestThread != null )
        {
            mDbRequestThread.mStopThread = true;
            mDbRequestThread.interrupt ( );
            mDbRequestThread = null;
        }
    }

//endregion

//region :=================================== dbInterfaceRequest ======================================

    /**
     * dbInterfaceRequest; This is the function used to post a database request to the request queue thread.
     *
     * @param pRequest The request string.
     */
    public boolean dbInterfaceRequest ( String pRequest )
    { return mDbRequestThread.addRequest ( pRequest ); }

//endregion

//region :=================================== DBRequestThread ===================================

    /**
     * DBRequestThread; A separate thread is used to handle the request to the SQLite database.
     */
    class DBRequestThread extends Thread implements CallbackInterface
    {
        private volatile boolean mStopThread = false;
        private final Handler mCallbackHandler;
        private final DBRequestQueue gQueue = new DBRequestQueue ( );
        private DBSQLite database = null;
        private String mDbaseName;
        public final DBInterface mDBInterface;

        /**
         * This constructor sets up the interface from the database request thread to the database interface callback.
         *
         * @param handler The callback handler
         * @param dbName  The database name complete with path
         * @param uuid    The global unique identifier of the phone or device.
         */
        public DBRequestThread(Handler handler, String dbName, String uuid, DBInterface pDBInterface) {
            super();
            mCallbackHandler = handler;
            mDbaseName = dbName;
            mDBInterface = pDBInterface;
            database = new DBSQLite ( this, uuid, this );
        }

        /*
         * Stop Backend Thread.
         */
        public synchronized boolean getStopThread() {
            return mStopThread;
        }

        /**
         * Process a request and, if requested, send the result to the parent thread.
         *
         * @return False for a terminate request, otherwise true.
         * @throws JSONException Incorrectly formatted request.
         */
        private boolean returnResult(String pRequest, boolean pCallback) throws JSONException {
            // Missing keys keep their defaults: ID null, Request null, Params null, Comms 0. An
            // unparsable string behaves the same way. A response is still built from whatever
            // result set and error DBSQLite currently holds.
            JSONObject id = null;
            String request = null;
            String params = null;
            int comms = 0;

            try {
                JSONObject obj = new JSONObject ( pRequest );
                try { id = obj.getJSONObject ( "ID" ); } catch (JSONException ignore) {}
                try { request = obj.getString ( "Request" ); } catch (JSONException ignore) {}
                try { params = obj.getString ( "Params" ); } catch (JSONException ignore) {}
                try { comms = obj.getInt ( "Comms" ); } catch (JSONException ignore) {}
            }
            catch (JSONException e)
            { e.printStackTrace ( ); }

            if ( null == request )
            { Log.d ( "OMNIS_INTERFACE", "DBInterface Request Thread: Returned request is null." ); }
            else
            {
                // Matches are exact and case-sensitive. "terminate" stops the thread and returns
                // false before any response is built. The timeout check comes after the plain
                // database operations, so only the requests tested after it are refused. syncinit
                // and sync are also refused when Comms is 0 or absent.
                if ( 0 == request.compareTo ( "terminate" ) )
                { mStopThread = true; return false; }
                else if ( 0 == request.compareTo ( "execute" ) )
                { database.execute ( params ); }
                else if ( 0 == request.compareTo ( "selectfetch" ) )
                { database.selectFetch ( params ); }
                else if ( 0 == request.compareTo ( "selecttables" ) )
                { database.selectTables ( params ); }
                else if ( 0 == request.compareTo ( "selectcolumns" ) )
                { database.selectColumns ( params ); }
                else if ( 0 == request.compareTo ( "selectindexes" ) )
                { database.selectIndexes ( params ); }
                else if ( 0 == request.compareTo ( "fetch" ) )
                { database.fetch ( params ); }
                else if ( 0 == request.compareTo ( "insert" ) )
                { database.insert ( params ); }
                else if ( 0 == request.compareTo ( "update" ) )
                { database.update ( params ); }
                else if ( 0 == request.compareTo ( "delete" ) )
                { database._delete ( params ); }
                else if ( 0 == request.compareTo ( "response" ) )
                { database.syncResponse ( params ); }
                else if ( mDBInterface.mInTimeout > 0 )
                { database.setError ( -1, "Request cancelled due to timeout" ); }
                else if ( 0 == request.compareTo ( "syncinit" ) )
                { if ( 0 != comms )
                { database.syncInit ( params ); } else database.setError ( -1, "No connection to synchronisation server" ); }
                else if ( 0 == request.compareTo ( "sync" ) )
                { if ( 0 != comms )
                { database.sync ( params ); } else database.setError ( -1, "No connection to synchronisation server" ); }
            }

            // Create JSON Object to house result set.
            JSONObject objResponse = new JSONObject ( );
            // Response shape: {"ResultSet":..., "Info":{"ErrorCode","ErrorText"}, "ID":...}. The
            // caller's ID object is echoed back. Putting a null ID removes the key, so it is then
            // absent.
            JSONObject resultSet = database.getResultSet ( );
            objResponse.put ( "ResultSet", resultSet );
            JSONObject objInfoData = new JSONObject ( );
            objInfoData.put ( "ErrorCode", database.getErrorCode ( ) );
            objInfoData.put ( "ErrorText", database.getErrorText ( ) );
            objResponse.put ( "Info", objInfoData );
            objResponse.put ( "ID", id );
            String responseString = objResponse.toString ( );
            // run always passes true; only nested calls through callback can suppress the message.
            if ( pCallback )
            {
                Message msg = Message.obtain ( );
                msg.arg1 = 1;
                msg.obj = responseString;
                mCallbackHandler.sendMessage ( msg );
            }
            return true;
        }

        /**
         * The addRequest function adds a new database request to the queue (the request must be a string value formatted as JSON text).
         *
         * @param request The request (JSON object).
         * @return True/False - request added to queue.
         */
        public boolean addRequest(String request) {
            return gQueue.addRequest ( request );
        }

        /**
         * @param pRequest The request (JSON object).
         * @return True/False - request processed.
         */
        public boolean processRequest(String pRequest, boolean pCallback) {
            boolean rtnVal = false;
            try {
                rtnVal = returnResult ( pRequest, pCallback );
            } catch (JSONException e) {
                e.printStackTrace ( );
            }
            return rtnVal;
        }

        @Override
        public void run() {
            // Logon finishes before the first request is taken, so requests queued earlier simply
            // wait.
            database.logon ( mDbaseName ); // Logon to offline database
            mDBInterface.mInTimeout = 0; // Clear current timeout

            while (!getStopThread()) {
                String request = gQueue.getRequest ( );
                // A request is removed once processed, also when that failed (false), so it is
                // never met again.
                if ( null != request )
                { processRequest ( request, true ); gQueue.removeRequest ( ); }

                // Each pass sleeps 10 ms and then decrements mInTimeout, so a value of 500 lasts
                // at least 5 seconds.
                try
                { Thread.sleep ( 10 ); }
                catch ( InterruptedException ignore )
                { }

                if (mDBInterface.mInTimeout > 0)
                    mDBInterface.mInTimeout--;
            }
        }

        /**
         * Lets DBSQLite run a further request synchronously on this thread, without going through
         * the queue.
         */
        @Override
        public boolean callback(String pRequest, boolean pCallback) {
            boolean rtnVal = false;
            try {
                rtnVal = returnResult ( pRequest, pCallback );
            } catch (JSONException e) {
                e.printStackTrace ( );
            }
            return rtnVal;
        }
    }

//endregion

} // End DBInterface Class
