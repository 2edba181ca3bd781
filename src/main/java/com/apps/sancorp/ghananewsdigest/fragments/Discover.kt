/*
 * Shows channels grouped by category as horizontal lists, filling each list first from the local
 * database and then, where needed, from a server request. Loading runs as a chain of background
 * tasks started by getFeatured. getBusiness reads cached channels off the UI thread, shows them,
 * starts getSports, and only then asks the server. The per-category lists, adapters, database
 * handle, user id and anonymous flag are shared with the loader tasks. onResume re-runs the chain
 * with refresh set when a stored flag asks for it.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wait
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Lint's WrongConstant check is off for the whole class; the layout managers here pass
 * LinearLayoutManager.HORIZONTAL as their orientation.
 */
@SuppressLint("WrongConstant")
class Discover : Fragment() {

    /**
     * Set in onCreateView and null when there is no context; getBusiness then skips the cache read
     * and works only from the server reply.
     */
    var dbo : DatabaseOperations? = null
    private var prefsManager: PrefsManager? = null
    /**
     * Both come from PrefsManager in onCreateView; without a context userId stays null and
     * isAnonymous stays false.
     */
    var userId : String? = null
    var isAnonymous = false

    /**
     * Each adapter is replaced by a new ChannelAdapter whenever its list is loaded, not updated in
     * place.
     */
    var featuredAdapter : ChannelAdapter? = null
    var newsAdapter : ChannelAdapter? = null
    var entertainmentAdapter : ChannelAdapter? = null
    var technologyAdapter : ChannelAdapter? = null
    var sportsAdapter : ChannelAdapter? = null
    var businessAdapter : ChannelAdapter? = null
    var newArrivalsAdapter : ChannelAdapter? = null

    /**
     * Written on background threads and read on the UI thread; businessList may be reassigned to
     * the server's list rather than refilled.
     */
    var featuredList : ArrayList<Channel> = arrayListOf()
    var newsList : ArrayList<Channel> = arrayListOf()
    var entertainmentList : ArrayList<Channel> = arrayListOf()
    var technologyList : ArrayList<Channel> = arrayListOf()
    var sportsList : ArrayList<Channel> = arrayListOf()
    var businessList : ArrayList<Channel> = arrayListOf()
    var newArrivals : ArrayList<Channel> = arrayListOf()

    /**
     * The flag is cleared before reloading, so one stored request causes one forced refresh.
     */
    override fun onResume() {
        super.onResume()
        val manager = PrefsManager(context!!)
        if(manager.getRefreshDiscover()){
            manager.setRefreshDiscover(false)
            getFeatured(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // With a null container this returns null, and the fragment gets no view.
        val view = container?.inflate(R.layout.fragment_discover)


        if(context != null) {
            prefsManager = PrefsManager(context!!)
            userId = prefsManager?.getId()
            isAnonymous = prefsManager?.isAnonymous().wrapCast()
        }
        dbo = context?.getDatabase()

        // The first load passes refresh as false, so cached channels are kept and the server is
        // asked only when a cache is empty.
        getFeatured()

        return view
    }

    companion object {
        fun newInstance(): Discover = Discover()
    }

    /**
     * doAsync runs the loader task off the UI thread; the refresh flag travels on to the later
     * steps.
     */
    private fun getFeatured(refresh : Boolean = false){
        doAsync(task = FeaturedLoader(fragment = this, refresh = refresh))

    }

    internal fun getNews(refresh : Boolean = false){
        doAsync(task = NewsAsync(discover = this, refresh = refresh))

    }

    internal fun getEntertainment(refresh : Boolean = false){
        doAsync(task = EntertainmentLoadTask(discover = this, refresh = refresh))
    }

    internal fun getTechnology(refresh : Boolean = false){
        doAsync(task = TechnologyLoader(discover = this, refresh = refresh))

    }

    /**
     * Cache first, then the next category, then the network; the sports load never waits for the
     * business reply.
     */
    internal fun getBusiness(refresh : Boolean = false){
        doAsync {

            if(dbo != null)
                businessList = if(isAnonymous) dbo!!.getAnonymousChannels(dbo, "Business") else dbo!!.getChannels(dbo, "Business")

            uiThread {
                // The view can be destroyed while the database read runs; returning here also
                // skips getSports and the request.
                if (view == null) return@uiThread
                if(businessList.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.business_text)?.visible()
                    requireView().findViewById<RecyclerView>(R.id.business)?.layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                    businessAdapter =
                            ChannelAdapter(false, businessList, {
                                context?.startActivity<ViewFeed>("channel" to it)
                            })
                    requireView().findViewById<RecyclerView>(R.id.business)?.adapter = businessAdapter
                }
                // Called before the request, so it runs even with no connection.
                getSports(refresh)

                val connectedToInternet = context?.isConnectedToInternet().wrapCast()
                // Example: refresh false with 5 cached channels sends no request; refresh true, or
                // an empty cache, sends one.
                if(connectedToInternet && (refresh || businessList.isEmpty())){

                    val parameters = listOf("user_id" to userId!!, "category" to "Business")
                    "https://portal.example/App/Android/get_category_discover_v2.php".httpPost(parameters).responseString { request, response, result ->
                        if (view == null) return@responseString

                        when (result) {

                            is Result.Failure -> {

                                e("business couldn't complete action")
                                // On failure only the progress bar is hidden; any cached channels
                                // stay on screen.
                                requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                            }

                            is Result.Success -> {

                                val json = result.value.toJsonObject()

                                // Reached only when the body parses to JSON that reports success.
                                if (json?.isSuccessful().wrapCast()) {

                                    var channelList = JSONUtils.getChannelWithCategories(json!!)
                                    requireView().findViewById<TextView>(R.id.business_text)?.visible()
                                    if(refresh) {
                                        // Uses businessList before the clear below, so the old
                                        // cached rows can be found; with the order swapped, an
                                        // empty list would be passed.
                                        dbo?.deleteChannels(dbo, businessList, false, "Business")
                                    }
                                    businessList.clear()
                                    // Anonymous users keep only channels hasChannel reports as not
                                    // stored. Example: 4 returned, 1 stored, 3 kept. Other users
                                    // take the server list as is.
                                    if(isAnonymous) {
                                        channelList.filter {
                                            !dbo!!.hasChannel(dbo, it.id, true, "Business")
                                        }.forEach { businessList.add(it) }
                                    }
                                    else businessList = channelList

                                    // The resulting list is saved to the database under Business
                                    // before the adapter is rebuilt.
                                    dbo?.setChannels(dbo, businessList, category = "Business")
                                        requireView().findViewById<RecyclerView>(R.id.business)?.layoutManager =
                                                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                                        businessAdapter =
                                                ChannelAdapter(false, businessList, {
                                                    context?.startActivity<ViewFeed>("channel" to it)
                                                })
                                        requireView().findViewById<RecyclerView>(R.id.business)?.adapter = businessAdapter

                                    // If filtering left nothing, the whole business section is
                                    // hidden.
                                    if(businessList.isEmpty()) {
                                        requireView().findViewById<RecyclerView>(R.id.business)?.gone()
                                        requireView().findViewById<TextView>(R.id.business_text)?.gone()
                                    }
                                }
                                else if(businessList.isEmpty()) {
                                    // Unsuccessful reply and no cached channels: the section is
                                    // hidden.
                                    requireView().findViewById<RecyclerView>(R.id.business)?.gone()
                                    requireView().findViewById<TextView>(R.id.business_text)?.gone()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun getSports(refresh : Boolean = false){
        // requireView throws when the fragment has no view, so this must run while it exists. The
        // delayed second hide uses view?. because the view may be gone after two seconds.
        requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        wait(context = this,seconds = 2){
            view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        }
        doAsync(task = SportsLoader(discover = this, refresh = refresh))
    }

    internal fun getNewArrivals(refresh : Boolean = false){

        // Same as getSports: hides progress now and again after two seconds.
        requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        wait(context = this,seconds = 2){
            view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        }

        doAsync(task = NewArrivalsLoader(fragment = this, refresh = refresh))
    }

}
