/*
 * Shows a list of image URLs in a full-screen dialog holding a ViewPager built in code. The
 * pager's adapter makes one ImageView per page only when the pager asks for it, loads it through
 * Picasso, and removes it again when the pager drops the page.
 */
package com.apps.sancorp.ghananewsdigest.views

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

/**
 * A full-screen gallery of the article's images, swiped left and right; back closes it.
 */
class ImageDialog(private val activity: Activity) {

    /**
     * Opens at position. Offline, the images come from Picasso's caches only.
     */
    fun showImage(images: ArrayList<String>, position: Int, offline: Boolean) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val pager = ViewPager(activity)
        // The adapter is set before currentItem, because ViewPager ignores a current item set
        // while it has no adapter.
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = images.size

            // instantiateItem returns the ImageView itself as the page object, so an identity
            // check is enough.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(activity)
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                val request = Picasso.get().load(images[position])
                if (offline) {
                    // With the offline policy Picasso skips the network, so an image missing from
                    // its caches leaves the page blank.
                    request.networkPolicy(NetworkPolicy.OFFLINE)
                }
                request.into(image)
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        // ViewPager clamps a position outside 0 to count-1; with an empty list the pager shows
        // nothing.
        pager.currentItem = position
        dialog.setContentView(pager)
        dialog.show()
    }
}
