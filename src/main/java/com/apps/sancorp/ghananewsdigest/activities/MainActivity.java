/*
 * Sets up a web view from the layout, then fetches the same RSS address in three separate ways:
 * the Parser task, the PkRSS library and the nested LoadSomething task. Each only writes its
 * outcome to the log under one tag. The three loads run in the background and report
 * independently, so their log lines may appear in any order. None of the feed data reaches the
 * view.
 */
package com.apps.sancorp.ghananewsdigest.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.apps.sancorp.ghananewsdigest.R;
import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser;
import com.apps.sancorp.ghananewsdigest.rssParser.Parser;
import com.apps.sancorp.ghananewsdigest.rssParser.RssArticle;
import com.apps.sancorp.ghananewsdigest.utils.TimeUtils;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdvancedWebView webView = findViewById(R.id.webview);

        webView.setDesktopMode(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.v("feedtest", "progress " + newProgress);
            }
        });

        // Returning false leaves the long click unconsumed, so the view's default long-press
        // handling still runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        Parser parser = new Parser();
        parser.execute("http://www.pulse.com.gh/rss");
        // Registering the callback after execute still works, because onPostExecute is posted to
        // the main thread, which stays busy in onCreate until it returns.
        parser.onFinish(new Parser.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<RssArticle> list) {
                Log.v("feedtest", "loaded " + list.size());
            }

            @Override
            public void onError() {
                Log.v("feedtest", "error");
            }
        });


        // The chain describes one request for page 1; async starts it in the background, and
        // exactly one of OnLoaded or OnLoadFailed reports the result after OnPreLoad.
        PkRSS.with(this).load("http://www.pulse.com.gh/rss").page(1).skipCache()
                .callback(new Callback() {
            @Override
            public void OnPreLoad() {
                Log.v("feedtest", "preload");
            }

            @Override
            public void OnLoaded(List<Article> list) {
                Log.v("feedtest", "size " + list.size());
            }

            @Override
            public void OnLoadFailed() {
                Log.v("feedtest", "failed");
            }
        }).async();


        new LoadSomething("http://www.pulse.com.gh/rss").execute();

    }

    /**
     * The address comes from the constructor field, so arguments passed to execute are ignored;
     * the task always returns null and onPostExecute does nothing with it.
     */
    class LoadSomething extends AsyncTask<String, String, String> {

        String url;
        public LoadSomething(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                RssParser parser = new RssParser(url);
                parser.parse();

                // getFeed is null when no channel element was read, and get(0) throws on an empty
                // item list; either way the catch below only prints the trace and the task still
                // ends normally.
                RssParser.RssFeed feed = parser.getFeed();
                Log.v("feedtest", "feed " + feed.items.size());
                Log.v("feedtest", "rssparser date " + TimeUtils.INSTANCE.convert(feed.items.get(0).pubDate));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

}
