/*
 * Lists saved articles in a RecyclerView, or shows an empty-state animation when there are none.
 * Loading runs off the main thread: getArticles passes this fragment to LoadSavedArticles through
 * doAsync. That task fills savedArticles from the database, and ShowSavedArticles then calls
 * setupAdapter on the UI thread. onResume reloads only while the refresh-saved-articles preference
 * is set, and it clears that preference so the reload happens once.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.adapter.FeedAdapter
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.visible
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * Saved Articles
 */
class Saved : Fragment() {

    /**
     * Replaced by LoadSavedArticles from the background thread; it becomes null if the fragment
     * had no context when the load ran.
     */
    var savedArticles: ArrayList<DigestFeed>? = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = container?.inflate(R.layout.fragment_saved)

        // The load result arrives later through the UI thread and is applied with requireView,
        // after this method has returned the view.
        getArticles()

        return view
    }

    fun setupAdapter(articles: ArrayList<DigestFeed>) {

        // An empty list shows the animated empty view; otherwise the animation is paused and the
        // empty view removed.
        if (articles.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visible()
            requireView().findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
            requireView().findViewById<LinearLayout>(R.id.empty_view).gone()
        }

        val linearLayoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.saved_articles).layoutManager = linearLayoutManager

        // A new adapter is built on each load. On click, the article is looked up again by id, and
        // its loadURL flag decides whether the link or the stored content is sent to ViewArticle.
        requireView().findViewById<RecyclerView>(R.id.saved_articles).adapter =
            FeedAdapter(requireContext(),requireView().findViewById(R.id.saved_articles), true, articles) {
                val database = context?.getDatabase()
                val article = database?.getSavedArticle(database, it.id)
                context?.startActivity<ViewArticle>(
                    "feed" to (if (article!!.loadURL) it.link else it.content),
                    "load" to false,
                    "article_id" to it.id,
                    "channel" to article.channelName,
                    "image" to article.channelImage,
                    "is_saved" to true
                )
            }
    }

    private fun getArticles() {
        doAsync(task = LoadSavedArticles(this))
    }

    override fun onResume() {
        super.onResume()

        val prefsManager = PrefsManager(requireContext())

        if (prefsManager.getRefreshSavedArticles()) {
            savedArticles?.clear()
            getArticles()
            // The preference is cleared after the reload starts, so later resumes skip reloading
            // until something sets it again.
            prefsManager.setRefreshSavedArticles(false)
        }
    }

    companion object {
        fun newInstance(): Saved = Saved()
    }
}
