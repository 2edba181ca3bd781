package com.apps.sancorp.ghananewsdigest.rssParser;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Parser extends AsyncTask<String, Void, String> implements Observer{

    private XMLParser xmlParser;
    private OnTaskCompleted onComplete;

    public Parser(){
        xmlParser = new XMLParser();
        xmlParser.addObserver(this);
    }

    public interface OnTaskCompleted{
        void onTaskCompleted(ArrayList<RssArticle> articles);
        void onError();
    }

    public void onFinish(OnTaskCompleted onTaskCompleted){
        onComplete = onTaskCompleted;
    }

    /**
     * Only strings[0] is used. Returns the whole body, or null after a failure, which
     * onPostExecute then reports through onError.
     */
    @Override
    protected String doInBackground(String... strings) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(strings[0])
                .build();

        try{
            Response response = client.newCall(request).execute();
            return response.body().string();
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    @Override
    protected void onPostExecute(String s) {
        // parseXML throws on a body it cannot read, a null one included, so each failed load
        // reaches onError once.
        try{
            xmlParser.parseXML(s);
        }catch(Exception e){
            e.printStackTrace();
            onComplete.onError();
        }

    }

    @Override
    public void update(Observable observable, Object o) {
        // XMLParser only notifies with its own article list, passed by reference. This runs on the
        // main thread via onPostExecute.
        ArrayList<RssArticle> articles = (ArrayList<RssArticle>)o;
        onComplete.onTaskCompleted(articles);
    }
}
