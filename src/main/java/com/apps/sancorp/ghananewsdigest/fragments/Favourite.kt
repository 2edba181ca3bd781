/*
 * Shows the user's favourite news channels in a grid and keeps a local database copy, the server
 * and push-topic subscriptions in step with them. onCreateView builds the fixed Headlines channel
 * and calls getSources. getSources reads cached channels on a background thread, then either
 * renders them or, on first load, fetches the list from the server, stores it and subscribes to
 * each channel's topic. setupAdapter and showEmptySources both put Headlines first and Add More
 * last before binding a ChannelAdapter. Removing a channel deletes it locally, reloads and informs
 * the server, while onResume re-runs loading when PrefsManager flags ask for it; channelsList is
 * shared by all of these paths and replaced or cleared by each.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.AddSources
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.*
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.*
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.json.JSONArray

class Favourite : Fragment() {
    private var channelAdapter: ChannelAdapter? = null
    var dbo: DatabaseOperations? = null
    var prefsManager: PrefsManager? = null
    /**
     * Working list bound to the adapter. Each load path overwrites or clears it, and setupAdapter
     * and showEmptySources add the Headlines and Add More entries to it, so while shown it holds
     * more than the stored channels.
     */
    var channelsList = ArrayList<Channel>()
    /**
     * Built in onCreateView before any load starts; setupAdapter and showEmptySources dereference
     * it with !!, so it must be set before either runs.
     */
    private var headlineChannel: Channel? = null

    companion object {
        fun newInstance() = Favourite()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = container?.inflate(R.layout.fragment_favourite)
        prefsManager = PrefsManager(requireContext())
        dbo = context?.getDatabase()
        // The headline channel has to exist before getSources, because the async load can reach
        // setupAdapter, which inserts it.
        getHeadlineChannel()
        getSources()
        return view
    }

    fun setupAdapter() {
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        val gridLayoutManager = GridLayoutManager(context, resources.getInteger(R.integer.channel_column_count))
        requireView().findViewById<RecyclerView>(R.id.sources)?.layoutManager = gridLayoutManager
        if (channelsList.isEmpty()) {
            showEmptySources()
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.animation_view)?.pauseAnimation()
            requireView().findViewById<LinearLayout>(R.id.empty_view)?.gone()

            // The contains checks compare against freshly built values, so repeated setupAdapter
            // calls on the same list add no second Add More or Headlines entry. Add More goes last
            // and Headlines is inserted at index 0, so two stored channels A and B become
            // Headlines, A, B, Add More.
            if (!channelsList.contains(Channel(0, "Add More", "https://www.materialui.co/materialIcons/content/add_circle_grey_192x192.png", "", "", -1)))
                channelsList.add(Channel(0, "Add More", "https://www.materialui.co/materialIcons/content/add_circle_grey_192x192.png", "", "", -1))
            if (!channelsList.contains(headlineChannel))
                channelsList.add(0, headlineChannel!!)

            // The first argument is true here and false in showEmptySources. The click callback
            // routes by item: a pic equal to the fixed value opens the remove dialog, except for
            // Add More and Headlines. A parser of -1, which the Add More entry built here uses,
            // opens AddSources with cancel set. Anything else, including Headlines with parser -2,
            // opens ViewFeed with the channel.
            channelAdapter = ChannelAdapter(true, channelsList, fun (source: Channel) {
                if (source.pic == "lllzi") {
                    if (source.name.equals("Add More", true) || source.name.equals("Headlines", true))
                        return
                    showDeleteChannel(source.name, source.id)
                }
                else if (source.parser == -1)
                    context?.startActivity<AddSources>("cancel" to true)
                else context?.startActivity<ViewFeed>("channel" to source)
            })
            requireView().findViewById<RecyclerView>(R.id.sources)?.adapter = channelAdapter
            // After the wait, the tutorial points at adapter position 1, the first entry after
            // Headlines. Any exception, such as the view being gone by then, is swallowed, so the
            // hint is simply skipped.
            wait(this, 2) {
                 try {
                    activity?.showTut(requireView().findViewById<RecyclerView>(R.id.sources)?.findViewHolderForAdapterPosition(1)?.itemView, "Long press on a favourite source to have an option to remove it", "del_fav")
                 }
                 catch (e: Exception) {
                 }
            }
        }
        // Favourite categories are fetched only while this flag is unset; deleteSavedChannel
        // clears it again.
        if (!prefsManager?.getHasLoadedFavCat().wrapCast()) getFav()
    }

    /**
     * Fixed category list for the Headlines channel. The first entry has an empty key, and each
     * other entry pairs a display name with an upper-case key. The channel uses id -1 and parser
     * -2, so the click handler sends it to ViewFeed.
     */
    private fun getHeadlineChannel() {
        val categories = ArrayList<Categories>()
        categories.add(0, Categories("Headlines", ""))
        categories.add(1, Categories("Africa", "AFRICA"))
        categories.add(2, Categories("World", "WORLD"))
        categories.add(3, Categories("Entertainment", "ENTERTAINMENT"))
        categories.add(4, Categories("Business", "BUSINESS"))
        categories.add(5, Categories("Sports", "SPORTS"))
        categories.add(6, Categories("Technology", "SCITECH"))
        headlineChannel = Channel( -1, "Headlines", "https://portal.example/App/IOS/Channels/android_headline.png", "", "", -2, categories)
    }

    /**
     * Runs on a background thread and sends the locally stored favourite category ids as a JSON
     * array. On success it replaces the saved category subscriptions with the server's list. With
     * no stored ids nothing is sent, and the loaded flag stays unset.
     */
    private fun getFav() {
        doAsync {
            val ids = dbo?.getFavouriteCategories(dbo)
            if (!ids.isNullOrEmpty()) {
                val jsArray = JSONArray()
                for (i in ids)
                    jsArray.put(i)

                "https://portal.example/App/Android/get_fav_categories.php".httpPost(listOf("ids" to jsArray)).responseString { _, _, result ->
                    val (_, error) = result
                    if (error != null) {
                        e("get fav couldn't complete action")
                        fLog("get fav failed")
                    } else if (result is Result.Success) {
                        val response = result.value.toJsonObject()
                        if (response?.isSuccessful().wrapCast()) {
                            val categories = JSONUtils.getFavouriteCategories(response!!.array<String>("categories"))
                            if (categories.isNotEmpty()) {
                                val savedSub = dbo?.getSavedCategorySubscriptions(dbo)
                                // Old subscriptions are removed from the database and from the
                                // push topics before the new set is written, so the stored set
                                // ends up equal to the server's list.
                                if (savedSub != null && savedSub.isNotEmpty()) {
                                    dbo?.deleteSubscriptions(dbo, savedSub)
                                    bulkUnsubscribeFrom(savedSub)
                                }
                                dbo?.setSubscriptions(dbo, categories)
                                for (i in categories)
                                    subscribeTo(i)
                            }
                        }

                        // The flag is set on any successful HTTP response, even when the body
                        // reports failure or the list is empty, so those cases are not retried; a
                        // network error leaves it unset.
                        fLog("get fav successful")
                        prefsManager?.setHasLoadedFavCat(true)
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation. Only YES removes the channel; the negative button just closes the
     * dialog.
     */
    private fun showDeleteChannel(name: String, id: Int) {
        context?.showDialog {
            setMessage("Remove $name from favourites?")
            positiveButton("YES") {
                deleteSavedChannel(name, id)
            }
            negativeButton()
        }
    }

    fun deleteSavedChannel(name: String, id: Int) {
        // The channel is deleted from the database and the list is reloaded before the server is
        // told, so the grid updates even if the request later fails.
        dbo?.deleteChannel(dbo, id, true)
        channelsList.clear()
        getSources() //refresh
        val b = Bundle()
        b.putString("channel_name", name)
        context?.logEvent(b, "remove_source")
        // Clearing this makes the next setupAdapter fetch favourite categories again.
        prefsManager?.setHasLoadedFavCat(false)

        fLog("channel unfavourited")

        // For anonymous users the removal ends with the local changes; getId is read only for
        // other users.
        if (prefsManager?.isAnonymous().wrapCast()) return
        val userId = prefsManager!!.getId()
        val postData = listOf("channel_id" to id, "user_id" to userId)
        "https://portal.example/App/Android/remove_subscription.php".httpPost(postData).responseString { _, _, result ->
            val (_, error) = result
            if (error != null) {
                e("couldn't complete action")
                fLog("remove sources failed")
            } else if (result is Result.Success) {
                fLog("remove source successful")

                // The toast is skipped when the fragment has no context by the time the response
                // arrives.
                context?.let {
                    Toast.makeText(context, "$name removed", Toast.LENGTH_SHORT).show()
                }
                // The push request is sent only after the server confirms the removal.
                sendSpecialPush()
            }
        }
    }

    /**
     * Posts a JSON body with type 5 and the user id to the relay. The result is only logged, so a
     * failure has no effect on the UI.
     */
    private fun sendSpecialPush() {
        val obj = JsonObject()
        obj.put("type", 5)
        obj.put("user_id", prefsManager?.getId())
        val data = obj.toJsonString(true)
        Fuel.post("https://push-relay.example/sendspecialpush")
                .header(mapOf("Content-Type" to "application/json"))
                .body(data)
                .responseString { _, _, result ->
                    val (_, error) = result
                    if (error != null) {
                        e("couldn't node parse the article")
                    } else if (result is Result.Success) {
                        v("special push")
                    }
                }
    }

    /**
     * Derives one topic name per channel: lower-cased, trimmed, spaces turned into underscores and
     * _channel appended, so "My Feed " becomes my_feed_channel. Each name is subscribed to and
     * recorded in the database.
     */
    fun subscribeToChannels() {
        for (channel in this.channelsList) {
            val chan = channel.name.toLowerCase().trim().replace(" ", "_") + "_channel"
            subscribeTo(chan)
            dbo?.setSubscription(dbo, chan)
        }
    }

    /**
     * Loads cached channels on a background thread, then decides on the UI thread. If favourites
     * were already loaded it renders the cache. Otherwise, when online, it asks the server for the
     * user's sources, stores them, subscribes to them and renders them. Offline, it shows the
     * empty state. isRefresh makes the server list replace the cached channels and clears the
     * refresh flag.
     */
    private fun getSources(isRefresh: Boolean = false) {
        doAsync {
            channelsList = dbo?.getChannels(dbo)!!

            uiThread {
                // Nothing is shown once the user has left and the view is gone.
                if (view == null) return@uiThread
                // Once loaded, the cache is rendered as it is, even when empty, since setupAdapter
                // shows the empty state for an empty list.
                if (prefsManager!!.getHasLoadedFav())  {
                    setupAdapter()
                    requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
                    return@uiThread
                }

                if (requireContext().isConnectedToInternet()) {
                    val id = PrefsManager(requireContext()).getId()
                    "https://portal.example/App/Android/get_user_sources.php".httpPost(listOf("user_id" to id)).responseString { _, _, result ->
                        if (view == null) return@responseString
                        val (_, error) = result
                        if (error != null) {
                            e("get source couldn't complete action")
                            requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
                        } else if (result is Result.Success) {
                            val response = result.value.toJsonObject()
                            // The loaded flag is set on any successful response, so an empty or
                            // failed body still stops later loads from calling the server until
                            // onResume clears it.
                            prefsManager?.setHasLoadedFav(true)

                            if (isRefresh) prefsManager?.setRefreshFavourite(false)

                            if (response?.isSuccessful().wrapCast()) {
                                // On refresh the cached channels are deleted once the server has
                                // answered, so its list fully replaces them.
                                if (isRefresh && channelsList.isNotEmpty()) dbo?.deleteChannels(dbo, channelsList)
                                channelsList = JSONUtils.getChannelWithCategories(response!!)
                                if (channelsList.isNotEmpty()) {
                                    dbo?.setChannels(dbo, channelsList, true)
                                    // subscribeToChannels runs before setupAdapter adds its
                                    // entries, so only the server channels become topics, not
                                    // Headlines or Add More.
                                    subscribeToChannels()
                                    requireView().findViewById<LinearLayout>(R.id.empty_view)?.gone()
                                    requireView().findViewById<LottieAnimationView>(R.id.animation_view)?.pauseAnimation()
                                    setupAdapter()
                                } else {
                                    showEmptySources()
                                }
                            } else {
                                showEmptySources()
                            }
                            requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
                        }
                    }
                } else {
                    showEmptySources()
                }

            }
        }
    }

    /**
     * Serves both when there is nothing to show and as the fallback on failures. It clears
     * channelsList, so the grid offers just Headlines and Add More, bound with false instead of
     * true.
     */
    fun showEmptySources() {
        requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
        requireView().findViewById<LinearLayout>(R.id.empty_view)?.visible()
        requireView().findViewById<LottieAnimationView>(R.id.animation_view)?.playAnimation()
        channelsList.clear()

        // After the clear both contains checks pass every time, so the list is exactly Headlines
        // followed by Add More.
        if (!channelsList.contains(Channel(0, "Add More", "https://www.materialui.co/materialIcons/content/add_circle_grey_192x192.png", "", "", -1)))
            channelsList.add(Channel(0, "Add More", "https://www.materialui.co/materialIcons/content/add_circle_grey_192x192.png", "", "", -1))
        if (!channelsList.contains(headlineChannel))
            channelsList.add(0, headlineChannel!!)

        channelAdapter = ChannelAdapter(false, channelsList, fun (source: Channel) {
            if (source.pic == "lllzi") {
                if (source.name.equals("Add More", true) || source.name.equals("Headlines", true))
                    return
                showDeleteChannel(source.name, source.id)
            }
            else if (source.parser == -1)
                context?.startActivity<AddSources>("cancel" to true)
            else context?.startActivity<ViewFeed>("channel" to source)
        })
        requireView().findViewById<RecyclerView>(R.id.sources)?.adapter = channelAdapter
    }

    /**
     * Anonymous users refresh by sending the locally stored favourite channel ids instead of a
     * user id. Offline, or with no ids, it does nothing and leaves the refresh flag set, so the
     * next onResume tries again.
     */
    private fun refreshAnonymous() {
        if (!requireContext().isConnectedToInternet()) return

        val favIds = dbo!!.getFavouriteChannelIds(dbo)
        if (favIds.isNotEmpty()) {

            "https://portal.example/App/Android/get_channels_from_ids.php".httpPost(listOf("ids" to favIds)).responseString { _, _, result ->
                if (view == null) return@responseString
                val (_, error) = result
                if (error != null) {
                    e("refresh couldn't complete action")
                    requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
                } else if (result is Result.Success) {
                    val response = result.value.toJsonObject()
                    prefsManager?.setRefreshFavourite(false)

                    if (response?.isSuccessful().wrapCast()) {
                        // Unlike getSources, here the cached channels are deleted whenever the
                        // list is non-empty, before the server list is stored.
                        if (channelsList.isNotEmpty()) dbo?.deleteChannels(dbo, channelsList)
                        channelsList = JSONUtils.getChannelWithCategories(response!!)
                        if (channelsList.isNotEmpty()) {
                            dbo?.setChannels(dbo, channelsList, true)
                            subscribeToChannels()
                            requireView().findViewById<LinearLayout>(R.id.empty_view)?.gone()
                            requireView().findViewById<LottieAnimationView>(R.id.animation_view)?.pauseAnimation()
                            setupAdapter()
                        } else {
                            showEmptySources()
                        }
                    } else {
                        showEmptySources()
                    }

                    requireView().findViewById<ProgressBar>(R.id.progress_loading)?.gone()
                }
            }
        }
    }

    /**
     * Two flags are checked on their own. The saved-sources flag reloads under the current loaded
     * state. The favourite flag either takes the anonymous path or forces a server fetch by
     * clearing the loaded flag and passing isRefresh. Both can fire in one resume, starting two
     * loads.
     */
    override fun onResume() {
        super.onResume()
        val prefs = PrefsManager(requireContext())

        if (prefs.getRefreshSavedSources()) {
            channelsList.clear()
            getSources()
            // The flag is cleared right after the async load starts, not when it finishes.
            prefs.setRefreshSavedSources(false)
        }
        if (prefs.getRefreshFavourite()) {
            if (prefs.isAnonymous()) refreshAnonymous()
            else {
                prefs.setHasLoadedFav(false)
                channelsList.clear()
                getSources(true) //refresh
            }
            v("refreshing favourites")
        }
    }
}
