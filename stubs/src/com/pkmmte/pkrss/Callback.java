// Stand-in for PkRSS (not served): the load listener, called on the main thread.
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {
    void OnPreLoad();

    void OnLoaded(List<Article> newArticles);

    void OnLoadFailed();
}
