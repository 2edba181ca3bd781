// Stand-in for the Facebook SDK's share dialog (a share service, not rebuilt): offers the link and quote
// to the apps that take ACTION_SEND, through the chooser.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        String text = content.getQuote() == null ? "" : content.getQuote() + "\n";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text + content.getContentUrl());
        activity.startActivity(Intent.createChooser(send, "Share on Facebook"));
    }
}
