// Stand-in for PkRSS (not served): fetches and parses RSS for the calls this app makes.
package com.pkmmte.pkrss;

import android.content.Context;

public class PkRSS {

    /** The context is not kept: nothing is cached. */
    public static PkRSS with(Context context) {
        return new PkRSS();
    }

    public RequestCreator load(String url) {
        return new RequestCreator(url);
    }
}
