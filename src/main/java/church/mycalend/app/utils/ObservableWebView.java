/*
 * Forwards every scroll change to an optional callback: first showAd on every change, then
 * onTopReached or onBottomReached when the vertical offset is at either end of the page. Without a
 * callback it behaves exactly like a WebView.
 */
package church.mycalend.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that tells its callback when it scrolls: every scroll may show an ad, and reaching
 * the top or the bottom of the page is reported as well.
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so WebView's own scroll handling is unchanged whether or not
        // a callback is set.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback == null) {
            return;
        }
        onScrollChangedCallback.showAd(this);
        // Top means a vertical offset of 0. Bottom means the offset plus the view height reaches
        // the content height scaled to pixels and floored. For example, content 1000 at scale 1.5
        // gives 1500, so a 600-pixel-high view reports the bottom from offset 900 on.
        if (t == 0) {
            onScrollChangedCallback.onTopReached(this);
        } else if (t + getHeight() >= (int) Math.floor(getContentHeight() * getScale())) {
            onScrollChangedCallback.onBottomReached(this);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public interface OnScrollChangedCallback {
        void showAd(View view);

        void onTopReached(View view);

        void onBottomReached(View view);
    }
}
