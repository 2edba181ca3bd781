// Stand-in for MaterialShowcaseView (not served): a dimmed overlay with the content text and a dismiss
// button next to the target view, shown once per singleUse id (remembered in SharedPreferences).
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class MaterialShowcaseView(private val activity: Activity) : FrameLayout(activity) {

    internal var target: View? = null
    internal var contentText: CharSequence = ""
    internal var dismissText: CharSequence = ""
    internal var delay = 0L
    internal var singleUseId: String? = null
    internal var onDismissed: (() -> Unit)? = null

    internal fun show() {
        if (singleUseId?.let { hasFired(activity, it) } == true) return
        Handler(Looper.getMainLooper()).postDelayed({ attach() }, delay)
    }

    private fun attach() {
        if (activity.isFinishing) return
        // The whole window is dimmed with no cut-out around the target, while the library draws a
        // highlighted circle over it. Here the target only decides where the text box goes.
        setBackgroundColor(Color.argb(220, 0, 0, 0))
        isClickable = true
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(48, 48, 48, 48)
        box.addView(TextView(activity).apply { text = contentText; setTextColor(Color.WHITE); textSize = 18f })
        box.addView(Button(activity).apply { text = dismissText; setOnClickListener { dismiss() } })
        val decor = activity.window.decorView as ViewGroup
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
        target?.let {
            // the text goes below a target in the upper half of the window, above one in the lower half
            val location = IntArray(2)
            it.getLocationInWindow(location)
            if (location[1] + it.height / 2 < decor.height / 2) {
                params.gravity = Gravity.TOP
                params.topMargin = location[1] + it.height
            } else {
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = decor.height - location[1]
            }
        }
        addView(box, params)
        decor.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        singleUseId?.let { setFired(activity, it) }
        onDismissed?.invoke()
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View?): Builder = apply { view.target = target }
        fun setDismissText(text: CharSequence): Builder = apply { view.dismissText = text }
        fun setContentText(text: CharSequence): Builder = apply { view.contentText = text }
        fun setDelay(delay: Int): Builder = apply { view.delay = delay.toLong() }
        fun singleUse(id: String): Builder = apply { view.singleUseId = id }
        fun show(): MaterialShowcaseView = view.apply { show() }
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE)
        internal fun hasFired(context: Context, id: String) = prefs(context).getBoolean(id, false)
        internal fun setFired(context: Context, id: String) = prefs(context).edit().putBoolean(id, true).apply()
    }
}
