/*
 * Sets the WebView up to run JavaScript and load file pages, and registers a bridge object under
 * the name OmnisInterface. The bridge parses each page message and hands it, with this interface,
 * to the delegate. Answers go the other way: callJSReturnFunction and loadURL hop to the
 * Activity's UI thread, where WebView must be driven, while the WebView calls postMessage on its
 * own background thread. Settings is a synchronized map that parts of the library can share.
 */
package net.alrato.omnisinterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the app's Activity and the WebView that shows the web client. The page posts each message
 * as JSON text through the JavaScript interface "OmnisInterface"; the app's OMCommsDelegate
 * answers it.
 */
public class OmnisInterface
{
    private final Activity mActivity;
    private final WebView mWebView;
    private final OMCommsDelegate mCommsDelegate;
    private final Settings mSettings = new Settings();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public OmnisInterface ( Activity activity, WebView webView, OMCommsDelegate commsDelegate )
    {
        mActivity = activity;
        mWebView = webView;
        mCommsDelegate = commsDelegate;
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Offline forms are file: pages in the app's files dir.
        mWebView.getSettings().setAllowFileAccess(true);
        // The page sees this object only on pages loaded after it is added.
        mWebView.addJavascriptInterface(new JSInterface(), "OmnisInterface");
    }

    public Activity getActivityContext() { return mActivity; }

    public Settings getSettings() { return mSettings; }

    /**
     * Runs returnFunction in the page with value as its one string argument. value must already be
     * escaped for a single-quoted JavaScript string (see JSON_escape).
     */
    public void callJSReturnFunction ( String value, String returnFunction )
    {
        // Example: value ab and returnFunction gotIt give the script gotIt('ab'); an unescaped
        // quote in value would end the string early.
        final String script = returnFunction + "('" + value + "')";
        // runOnUiThread runs the call at once when already on the UI thread, else posts it.
        mActivity.runOnUiThread(() -> mWebView.evaluateJavascript(script, null));
    }

    /**
     * Loads url in the WebView, with queryParams (may be null) as its URL-encoded query.
     */
    public void loadURL ( URL url, Map<String, String> queryParams )
    {
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        if (queryParams != null) {
            for (Map.Entry<String, String> param : queryParams.entrySet())
            { builder.appendQueryParameter(param.getKey(), param.getValue()); }
        }
        final String address = builder.build().toString();
        mActivity.runOnUiThread(() -> mWebView.loadUrl(address));
    }

    /**
     * Escapes text for a single-quoted JavaScript string, so that the page's function receives the
     * original text.
     */
    public static String JSON_escape ( String text )
    {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example it's becomes it\'s and a newline becomes the two characters
        // \n.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                   .replace("\n", "\\n").replace("\r", "\\r");
    }

    public static class Settings
    {
        private final Map<String, Object> mValues = new HashMap<>();

        /**
         * A later put with the same key replaces the earlier value.
         */
        public synchronized void setSetting ( String key, Object value ) { mValues.put(key, value); }

        public synchronized Object getSetting ( String key, Object defaultValue )
        { return mValues.containsKey(key) ? mValues.get(key) : defaultValue; }
    }

    public class JSInterface
    {
        @JavascriptInterface
        public boolean postMessage ( String message )
        {
            JSONObject data;
            try {
                data = new JSONObject(message);
            } catch (JSONException e) {
                Log.e("OMNIS_INTERFACE", "Message from the page is not JSON: " + message);
                // Text that isn't a JSON object never reaches the delegate, and false goes back to
                // the page.
                return false;
            }
            // The delegate's answer is the page's return value; it runs on the WebView's
            // background thread, so page calls must go through callJSReturnFunction.
            return mCommsDelegate.messageFromJSClient(data, OmnisInterface.this);
        }
    }
}
