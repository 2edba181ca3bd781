/*
 * Background task that parses the article HTML with Jsoup and adds each image URL to the
 * ViewArticle's articleImages list, skipping URLs already in it. When the page holds more than one
 * img tag, it posts GalleryVisibilityUpdate to the UI thread.
 */
package com.apps.sancorp.ghananewsdigest.activities

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup

class GetImagesTask(private val article: ViewArticle,
                    private val html: String
) :  (AnkoAsyncContext<ViewArticle>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<ViewArticle>) {
        // Parse HTML to get images
        var imageCount = 0
        val doc = Jsoup.parse(html)
        val elements = doc.select("img")
        for (element in elements) {
            var img = element.attr("data-original")
            // Jsoup returns an empty string for a missing attribute, so src is used only when
            // data-original is absent or blank.
            if (img.isEmpty()) img = element.attr("src")
            if(!article.articleImages.contains(img)) {  article.articleImages.add(img) }
            // Every img tag is counted, repeats included. For example, two tags with the same src
            // add one list entry but make imageCount 2, which still shows the gallery.
            imageCount += 1
        }
        if (imageCount > 1) {
            context.uiThread(GalleryVisibilityUpdate(article))

        }
    }

}
