// Stand-in for MaterialShowcaseView's sequence (not served): shows its items one after the other,
// once per sequence id.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.View

class MaterialShowcaseSequence(private val activity: Activity, private val sequenceId: String) {

    private var config: ShowcaseConfig? = null
    private val items = ArrayList<MaterialShowcaseView>()

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    fun addSequenceItem(target: View, content: String, dismissText: String): MaterialShowcaseSequence {
        items.add(MaterialShowcaseView(activity).apply {
            this.target = target
            contentText = content
            this.dismissText = dismissText
        })
        return this
    }

    fun start() {
        if (!MaterialShowcaseView.hasFired(activity, sequenceId)) showItem(0)
    }

    /**
     * The sequence is saved as done only after its last item, so one left midway starts again from
     * item 0, while the library saves each step and resumes.
     */
    private fun showItem(index: Int) {
        if (index == items.size) {
            MaterialShowcaseView.setFired(activity, sequenceId)
            return
        }
        items[index].delay = config?.delay ?: 0L
        items[index].onDismissed = { showItem(index + 1) }
        items[index].show()
    }
}
