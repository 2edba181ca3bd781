/*
 * Background step that fills ViewArticle.article, then posts ShowArticleContent to the UI thread
 * to render it.
 */
package com.apps.sancorp.ghananewsdigest.activities

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadArticle(private val article: ViewArticle) :  (AnkoAsyncContext<ViewArticle>)->Unit {
    override fun invoke(context: AnkoAsyncContext<ViewArticle>) {
        article.article = when {
            // When the from_tag extra is true, the article comes from the parcelable "article"
            // extra. Otherwise it is fetched by article_id through dbo, and a null dbo leaves the
            // article null.
            article.intent.getBooleanExtra("from_tag", false) -> {
                article.intent.getParcelableExtra("article")
            }

            else -> {
                article.dbo?.getArticle(article.dbo, article.intent.getStringExtra("article_id"))
            }
        }

        context.uiThread(ShowArticleContent(article))
    }
}
