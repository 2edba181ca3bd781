// Stand-in for PkRSS (not served): one feed request, fetched over HTTP on a background thread
// with its results posted to the main thread.
package com.pkmmte.pkrss;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class RequestCreator {
    private final String url;
    private int page = 1;
    private Callback callback;

    RequestCreator(String url) {
        this.url = url;
    }

    public RequestCreator page(int page) {
        this.page = page;
        return this;
    }

    /** Nothing is cached, so every request already goes to the network. */
    public RequestCreator skipCache() {
        return this;
    }

    public RequestCreator callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void async() {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(callback::OnPreLoad);
        new Thread(() -> {
            try {
                final List<Article> articles = fetch();
                main.post(() -> callback.OnLoaded(articles));
            } catch (Exception e) {
                main.post(callback::OnLoadFailed);
            }
        }, "pkrss").start();
    }

    private List<Article> fetch() throws Exception {
        String pageUrl = page > 1 ? url + (url.contains("?") ? "&" : "?") + "paged=" + page : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new RssParser().parse(in);
        } finally {
            connection.disconnect();
        }
    }
}
