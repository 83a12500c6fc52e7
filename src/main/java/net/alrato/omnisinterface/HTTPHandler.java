/*
 * Sends an HTTP POST through one shared Volley queue and blocks the caller until the answer or an
 * error arrives. getOrCreateInstance builds the single instance on first use, and getInstance
 * returns it, or null before that. sendPostRequest clears the response and error fields, queues
 * the request, then polls a volatile flag that the listeners clear.
 */
package net.alrato.omnisinterface;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class HTTPHandler
{
    private static HTTPHandler mInstance = null;
    private volatile boolean mRequestInProgress = false;
    private int mTimeout = 10000; //sets the post timeout to 10 seconds
    private final RequestQueue mNetworkQueue;
    private String mStringResponse = "";
    private String mError = "";

    /**
     * Only the first call's context is used, and later calls return that same instance.
     */
    public static HTTPHandler getOrCreateInstance(Context context) {
        if(mInstance == null)
        {
            mInstance = new HTTPHandler(context);
        }
        return mInstance;
    }

    static HTTPHandler getInstance()
    {
        return mInstance;
    }

    private HTTPHandler(Context context) {
        mNetworkQueue = Volley.newRequestQueue(context);
    }

    public String sendPostRequest ( String url, final String body )
    {
        mRequestInProgress = true;
        mStringResponse = "";
        mError = "";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        mStringResponse = response;
                        mRequestInProgress = false; }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A failed request returns null, and its message stays readable through
                        // getError until the next send clears it.
                        mStringResponse = null;
                        setError(error.getLocalizedMessage());
                        mRequestInProgress = false;
                    }
                }
        ) {
            @Override
            public String getBodyContentType()
            { return "application/json; charset=UTF-8"; }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return body.getBytes();
            }
        };

        // Zero retries and a zero backoff multiplier give a single attempt that times out after
        // mTimeout milliseconds, 10000 unless setTimeout changed it.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(mTimeout, 0, 0)).setShouldCache(false);

        mNetworkQueue.add(postRequest);

        // Volley delivers to the listeners on the main thread by default, so a call made from that
        // thread would wait here forever.
        while (mRequestInProgress) {
            try { Thread.sleep(30, 0); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
        return mStringResponse;
    }

    public void setTimeout ( int msTimeout )
    {
        mTimeout = msTimeout;
    }

    private void setError ( String err )
    {
        mError = err;
    }

    public String getError ( )
    {
        return mError;
    }
}
