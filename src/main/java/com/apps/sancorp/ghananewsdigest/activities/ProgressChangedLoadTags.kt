/*
 * Callback that only asks the ViewArticle to load its tags.
 */
package com.apps.sancorp.ghananewsdigest.activities

class ProgressChangedLoadTags(private val article: ViewArticle) :  () ->Unit {
    override fun invoke() { article.loadTags() }

}
