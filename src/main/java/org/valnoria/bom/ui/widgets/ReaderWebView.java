/*
 * A WebView that sends confirmed single taps to a ReaderInterface listener and passes other
 * touches to normal WebView handling. It also keeps a typed reference to a
 * ReaderFragment.ReaderWebViewClient when one is installed, so doPostLoad can call back into that
 * client. The gesture detector is created lazily on the first touch event.
 */
package org.valnoria.bom.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.valnoria.bom.ReaderInterface;
import org.valnoria.bom.ui.ReaderFragment;

public class ReaderWebView extends WebView {
    private static final String TAG = "ReaderWebView";

    private ReaderFragment.ReaderWebViewClient client = null;
    private GestureDetector mGestureDetector = null;
    private ReaderInterface listener = null;

    public ReaderWebView(Context context) {
        super(context);
        initWebView();
    }

    public ReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public ReaderWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    public ReaderWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initWebView();
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Any client is installed, but only a ReaderWebViewClient is remembered; installing
        // another kind leaves the earlier reference in place.
        if(client instanceof ReaderFragment.ReaderWebViewClient)
            this.client = (ReaderFragment.ReaderWebViewClient) client;
    }

    @Override
    public ReaderFragment.ReaderWebViewClient getWebViewClient() {
        // May return null, or a client other than the one currently installed.
        return this.client;
    }

    public void doPostLoad() {
        // Does nothing until a ReaderWebViewClient has been set.
        if(client != null)
            client.doPostLoad(this, true);
    }

    private void ensureGestureDetector() {
        if (null == mGestureDetector) {
            mGestureDetector = new GestureDetector(new ReaderWebViewGestureListener());
        }
    }

    public void setListener(ReaderInterface listener) {
        this.listener = listener;
    }

    public void initWebView() { }

    private final class ReaderWebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // setListener must have been called before a confirmed tap arrives, since the listener
            // is used without a null check.
            listener.onSingleTap();
            return false; // super returns false
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ensureGestureDetector();
        // Events the detector reports as handled never reach the WebView's own handling.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        try {
            return super.onTouchEvent(event);
        } catch (final Exception e) {
            Log.d(TAG, "WebView.onTouchEvent - " + e.getMessage());
            return true;
        }
    }
}
