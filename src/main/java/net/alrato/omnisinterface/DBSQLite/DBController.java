package net.alrato.omnisinterface.DBSQLite;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the caller's handler to the SQLite worker. Requests go through DBInterface, and its
 * results come back through a response thread that forwards them to the caller's handler.
 */
public class DBController
{
    private final Context mContext;
    private DBResponseThread mDbResponseThread = null;
    private DBInterface mDbInterface = null;

    public DBController(Context context, Handler handler, String dbaseName, String DeviceUniqueIdentifier) {
        mContext = context;
        // Runs before DBInterface exists, so the bundled copy is in place before the request
        // thread logs on.
        CheckForLocalDB ( dbaseName );
        mDbResponseThread = new DBResponseThread(handler);
        mDbResponseThread.start();
        Handler.Callback dbResponseCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mDbResponseThread.addResponse ( msg );
                return true;
            }
        };
        // A Handler built without a Looper binds to the constructing thread's Looper, so this
        // constructor must run on a thread that has one. Results from DBInterface arrive here and
        // are queued to the response thread.
        Handler dbResponseCallbackHandler = new Handler ( dbResponseCallback );
        String dbName = getDbName ( dbaseName );
        mDbInterface = new DBInterface ( mContext, dbResponseCallbackHandler, dbName, DeviceUniqueIdentifier );
    }

    public void close()
    {
        if ( mDbResponseThread != null )
        {
            mDbResponseThread.mStopThread = true;
            mDbResponseThread.interrupt();
            mDbResponseThread = null;
        }
        mDbInterface.close();
    }

    /**
     * Copies the bundled asset to files/offline/, under the lower-case name that getDbName opens,
     * only when no file of that name exists, so a local database is never overwritten. If the asset
     * is missing, the IOException is only logged.
     */
    private void CheckForLocalDB ( String dbaseName )
    {
        String dir = mContext.getFilesDir() + "/offline/";
        String file = dir + dbaseName.toLowerCase ( );
        File fileToCheck = new File ( file );
        if ( fileToCheck.exists ( ) )
        { return; }

        AssetManager assetManager = mContext.getAssets();
        try {
            InputStream in = assetManager.open ( dbaseName );
            new File ( dir ).mkdirs();
            OutputStream out = new FileOutputStream ( file );
            byte[] buffer = new byte[1024];
            int read;
            while ( ( read = in.read ( buffer ) ) != -1 ) {
                out.write ( buffer, 0, read ); }
            in.close();
            out.flush();
            out.close();
        } catch ( IOException ex ) { Log.w ( "Scaf " + dbaseName + " not in resources", ex.getMessage() ); }
    }

    @SuppressWarnings( "all" )
    private String getDbName(String db) {
        // Only the file name is lowercased, e.g. "Main.db" gives "<filesDir>/offline/main.db".
        String name = mContext.getFilesDir() + "/offline/" + db.toLowerCase ( );
        String filePath = mContext.getFilesDir() + "/offline/";
        // Creates the directory even when no asset was copied.
        new File ( filePath).mkdirs();
        return name;
    }

    /**
     * Maps the caller's keys onto the request format: retID becomes ID, ULID becomes Request, and
     * Params is kept. JSONObject.get throws JSONException if any of the three is missing. Comms is
     * always "1", so sync requests are never refused for lack of a connection.
     */
    public boolean sendRequest(JSONObject obj) throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put ( "ID", obj.get ( "retID" ) );
        object.put ( "Request", obj.get ( "ULID" ) );
        object.put ( "Params", obj.get ( "Params" ) );
        object.put ( "Comms", "1" );
        return mDbInterface.dbInterfaceRequest( object.toString() );
    }

//region :=================================== DBResponseThread ===================================

    /**
     * DBResponseThread; A separate thread is used to handle responses returned from the database interface.
     */
    class DBResponseThread extends Thread
    {
        private volatile boolean mStopThread = false;
        private Handler mCallbackHandler;
        private final DBRequestQueue gQueue = new DBRequestQueue ( );

        /**
         * This constructor sets up the interface from the database response thread to the database controller callback.
         *
         * @param handler The callback handler
         */
        public DBResponseThread(Handler handler) {
            super();
            mCallbackHandler = handler;
        }

        /*
         * Stop Backend Thread.
         */
        public synchronized boolean getStopThread() {
            return mStopThread;
        }

        /**
         * Add response to the request response queue.
         *
         * @param msg Response message
         * @return True/False request successful
         */
        public boolean addResponse(Message msg) {
            // String concatenation turns a null msg.obj into the text "null" rather than failing.
            return gQueue.addRequest("" + msg.obj);
        }

        /**
         * Private function that sends the reponse message to the UI databasecontroller thread.
         * @param pResponse Response to send back to database controller.
         * @return True/False message sent successfully.
         */
        private boolean processResponse(String pResponse) {
            Message msg = Message.obtain();
            // arg1 = 1 mirrors the marker DBInterface puts on its responses.
            msg.arg1 = 1;
            msg.obj = pResponse;

            mCallbackHandler.sendMessage(msg);
            return true; // Successful
        }

        @Override
        public void run() {
            // Polls every 250 ms. The head is removed only after it has been posted, so responses
            // are forwarded once each, in arrival order.
            while (!getStopThread()) {
                String response = gQueue.getRequest ( );
                if ( (null != response) && processResponse ( response ) )
                { gQueue.removeRequest ( ); }
                try
                { Thread.sleep ( 250 ); }
                catch ( InterruptedException e )
                {}
            }
        }
    }

//endregion

}
