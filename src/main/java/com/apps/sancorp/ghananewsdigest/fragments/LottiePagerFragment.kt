/*
 * Shows one onboarding page with a caption and a Lottie animation, both chosen by the position
 * passed through newInstance. The animation is loaded only once the view exists and the page has
 * become visible: setUserVisibleHint and onViewCreated each set one flag and call
 * tryViewCreatedFirstSight, which loads only when both flags are true. After that, visibility
 * changes, onPause and onResume pause and resume playback. onDestroyView clears both flags, so a
 * recreated view loads its animation again the next time the page is seen.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.setFont

class LottiePagerFragment : Fragment() {

    /**
     * Set by the first visible hint and cleared with the view, so the first-sight load can happen
     * again.
     */
    private var mUserSeen = false
    private var mViewCreated = false

    /**
     * Page index read from the arguments in onCreate; it stays 0 when no arguments were given.
     */
    private var position: Int = 0

    private var pageAnimation: LottieAnimationView? = null

    /**
     * The first visible hint only marks the page as seen; later hints resume playback of whatever
     * animation is loaded, and a hidden page pauses it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!mUserSeen && isVisibleToUser) {
            mUserSeen = true
            tryViewCreatedFirstSight()
        } else if (isVisibleToUser)
            pageAnimation?.playAnimation()
        else
            pageAnimation?.pauseAnimation()
    }

    private fun onViewCreatedFirstSight() {
        getAnimation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation goes through the container, so with a null container the view and every lookup
        // below stay null.
        val view = container?.inflate(R.layout.fragment_lottie_pager)

        pageAnimation = view?.findViewById(R.id.pager_animation)

        val tutorialText = view?.findViewById<TextView>(R.id.tutorial_text)
        tutorialText?.setFont("SourceSansPro-SemiBold.ttf")
        // The position indexes these four captions in page order, so it must be in the range 0 to
        // 3.
        tutorialText?.text = arrayOf(
            "News from various sources",
            "Save articles and read later",
            "Read even when you don't have internet",
            "Instantly share articles to friends"
        )[position]

        return view
    }

    /**
     * Positions 0, 1 and 2 each get their own asset; any other value, such as 3, falls through to
     * the share animation.
     */
    private fun getAnimation() {
        when (position) {
            0 -> {
                pageAnimation?.setAnimation("news2.json")
                pageAnimation?.playAnimation()
            }
            1 -> {
                pageAnimation?.setAnimation("save_and_read_later.json")
                pageAnimation?.playAnimation()
            }
            2 -> {
                pageAnimation?.setAnimation("worldwide.json")
                pageAnimation?.playAnimation()
            }
            else -> {
                pageAnimation?.setAnimation("share_new.json")
                pageAnimation?.playAnimation()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments set in newInstance come back when the system recreates the fragment, so the
        // position survives recreation.
        if (arguments != null)
            position = arguments!!.getInt(ARG_POSITION)
    }

    companion object {
        private const val ARG_POSITION = "position"

        fun newInstance(position: Int): LottiePagerFragment {
            val lottie = LottiePagerFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            lottie.arguments = bundle
            return lottie
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mViewCreated = true
        tryViewCreatedFirstSight()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mViewCreated = false
        mUserSeen = false
    }

    /**
     * Both conditions must hold; whichever of the two events arrives second is the one that
     * triggers the load.
     */
    private fun tryViewCreatedFirstSight() {
        if (mUserSeen && mViewCreated) {
            onViewCreatedFirstSight()
        }
    }

    override fun onPause() {
        super.onPause()
        pageAnimation?.pauseAnimation()
    }

    override fun onResume() {
        super.onResume()
        pageAnimation?.playAnimation()
    }
}
