package com.apps.sancorp.ghananewsdigest.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapters.AddSourcesAdapter
import com.apps.sancorp.ghananewsdigest.models.Channel
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.closeDatabase
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.getChannelsFromNetwork
import com.apps.sancorp.ghananewsdigest.utils.negativeButton
import com.apps.sancorp.ghananewsdigest.utils.newDialog
import com.apps.sancorp.ghananewsdigest.utils.no
import com.apps.sancorp.ghananewsdigest.utils.positiveButton
import com.apps.sancorp.ghananewsdigest.utils.showDialog
import com.apps.sancorp.ghananewsdigest.utils.v
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

import kotlinx.android.synthetic.main.activity_add_fav.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Lets the user pick favourite channels, either on first run (then continues to Home) or when
 * opened from Settings with "isFromSettings" set (then just closes).
 */
class AddSources : AppCompatActivity() {

    private var dialog: ProgressDialog? = null
    private val selectedChannels = ArrayList<Channel>()
    private var dbo: DatabaseOperations? = null
    private var prefsManager: PrefsManager? = null
    private var isFromSettings = false
    private var isCancel = false
    /**
     * Holds the same picks as selectedChannels, by id; its size drives the limit toast and whether
     * skipping needs confirmation.
     */
    private var selectedIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_fav)

        dbo = DatabaseOperations(this)
        prefsManager = PrefsManager(this)

        isFromSettings = intent.getBooleanExtra("isFromSettings", false)

        init()
        initListeners()

        // Created after init(), so a save or skip tapped before this line runs acts on a null
        // dialog and the ?. calls do nothing.
        dialog = newDialog {}
    }

    private fun init() {
        // Only used to choose a branch below; both branches load the list from the network, and
        // the empty-cache branch leaves the list unset if that also comes back empty.
        val channels = dbo!!.getChannels(dbo, false)

        // Relies on the row checkbox having already changed state when the click arrives; a
        // checked box adds the channel, an unchecked one removes it.
        val onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, _ ->
            val s = parent.adapter.getItem(position) as Channel
            val checkBox = v.findViewById<CheckBox>(R.id.item_checkbox)

            if (checkBox.isChecked) {
                selectedChannels.add(s)
                selectedIds.add(s.id)
                // Warns only when the fifteenth pick is made; further picks are still added, so 16
                // or more can be saved.
                if (selectedIds.size == 15) {
                    Toast.makeText(this, "You've reached the limit!", Toast.LENGTH_SHORT).show()
                }
            } else {
                selectedChannels.remove(s)
                selectedIds.remove(s.id)
            }
        }

        if (channels.isEmpty()) {
            doAsync {
                val networkChannels = getChannelsFromNetwork(dbo!!, false)
                uiThread {
                    if (!networkChannels.isEmpty()) {
                        addChannelsToView(networkChannels, onItemClickListener)
                    }
                }
            }
        } else {
            doAsync {
                val networkChannels = getChannelsFromNetwork(dbo!!, false)
                uiThread {
                    addChannelsToView(networkChannels, onItemClickListener)
                }
            }
        }
    }

    private fun addChannelsToView(channels: ArrayList<Channel>, onItemClickListener: AdapterView.OnItemClickListener) = with(channels) {
        AddSourcesAdapter(channels).apply {
            // Posted to the UI thread because callers may run off it; the adapter is built first
            // so 'this' inside refers to it.
            runOnUiThread {
                items_list.onItemClickListener = onItemClickListener
                items_list.emptyView = findViewById(android.R.id.empty)
                items_list.adapter = this
            }
        }
    }

    private fun initListeners() {
        done.setOnClickListener {
            saveSelectedChannels()
        }
        skip.setOnClickListener {
            // With nothing picked there is nothing to lose, so the confirmation dialog is skipped.
            if (selectedIds.size == 0) {
                handleSkip()
            } else {
                val title = if (isCancel) "CANCEL?" else "SKIP?"
                showDialog {
                    setTitle(title)
                    setMessage("Selected favourites will be discarded")
                    positiveButton("YES") {
                        handleSkip()
                    }
                    negativeButton("NO")
                }
            }
        }
    }

    private fun handleSkip() {
        // Set before leaving so a save still in flight finishes without opening Home a second
        // time.
        isCancel = true
        when {
            isFromSettings -> finish()
            else -> {
                dialog?.show()
                // Marks favourites as handled even when none were picked, so the first-run
                // selection is not shown again.
                prefsManager?.setHasLoadedFav(true)
                dialog?.dismiss()

                startActivity<Home>()
                finish()
            }
        }
    }

    private fun saveSelectedChannels() {
        dialog?.setTitle("Saving Favourites")
        doAsync {
            // Runs off the UI thread because it writes every selected channel to the database; an
            // empty selection is still written and flagged.
            dbo?.setChannels(dbo, selectedChannels, true)
            uiThread {
                // Flags saved sources for refresh so other screens reload the new picks.
                prefsManager?.setRefreshSavedSources(true)
                prefsManager?.setHasLoadedFav(true)
                dialog?.dismiss()

                (isCancel).no {
                    startActivity<Home>()
                }
                finish()
            }
        }
    }

    /**
     * A response handler for a Fuel request that only logs whether it failed or succeeded.
     */
    object SendSpecialPushCallback : (Request, Response, Result<String, FuelError>) -> Unit {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            when (result) {
                is Result.Failure -> "couldn't node parse the article".e()
                is Result.Success -> "special push".v()
            }
        }
    }

    /**
     * Closes the database before the superclass teardown, after any pending async work may still
     * use dbo.
     */
    override fun onDestroy() {
        closeDatabase(dbo)
        super.onDestroy()
    }
}
