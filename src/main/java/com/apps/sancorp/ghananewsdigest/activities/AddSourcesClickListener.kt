/*
 * Handles the confirm button on the add-sources screen. With nothing selected it only shows a
 * toast. Otherwise it asks for confirmation in a dialog. On YES it logs the event and hands the
 * selection to local saving for anonymous users, or to addSources for signed-in users.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.view.View
import android.widget.Toast

import com.apps.sancorp.ghananewsdigest.utils.negativeButton
import com.apps.sancorp.ghananewsdigest.utils.positiveButton
import com.apps.sancorp.ghananewsdigest.utils.showDialog

import org.jetbrains.anko.startActivity

class AddSourcesClickListener(private val sources: AddSources) : View.OnClickListener {
    override fun onClick(v: View?) {
            if (sources.selectedIds.isNotEmpty()) {
                showDialog(sources) {

                    setTitle("Add Sources?")
                    setMessage("Do you want to favourite these news sources")
                    positiveButton("YES") {
                        // The selection is checked again when YES is pressed. If it has emptied
                        // since the dialog opened, preferences are updated and the screen closes,
                        // opening Home first unless isCancel is set.
                        if (sources.selectedIds.isNotEmpty()) {
                            sources.logAddSourcesEvent()
                            if (sources.isAnonymous)
                                sources.saveSelectedChannels()
                            else
                                sources.addSources()
                        } else {
                            if (!sources.isAnonymous) {
                                sources.prefsManager?.setRefreshSavedSources(true)
                                sources.prefsManager?.setHasLoadedFavCat(false)
                            }
                            sources.prefsManager?.setHasLoadedFav(true)
                            if (!sources.isCancel)
                                sources.startActivity<Home>()
                            sources.finish()
                        }
                    }
                    negativeButton("NO")
                }
            } else {
                Toast.makeText(sources, "No channel selected", Toast.LENGTH_SHORT).show()
            }

    }
}
