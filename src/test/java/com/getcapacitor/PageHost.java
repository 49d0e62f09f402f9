package com.getcapacitor;

import java.util.ArrayList;

/**
 * Plays the host's part of a page finishing its load: Robolectric's WebView never reaches 100 %,
 * so Capacitor never calls its page listeners, which are package-private in Bridge.
 */
public final class PageHost {
    private PageHost() {}

    public static void pageLoaded(Bridge bridge) {
        for (WebViewListener l : new ArrayList<>(bridge.getWebViewListeners())) {
            l.onPageLoaded(bridge.getWebView());
        }
    }
}
