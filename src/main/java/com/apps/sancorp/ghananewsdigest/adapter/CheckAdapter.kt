/*
 * Shows a list of channels with a Lottie check on each row, and keeps one selection flag per row
 * in selectedIds at the same position as in channels. A tap on a row's picture, name or check
 * flips that flag through select, which reports the new state to itemClick and plays the check
 * forwards or backwards. check lets outside code set a channel's flag by id and redraw its row.
 */
package com.apps.sancorp.ghananewsdigest.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.displayImage
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.initFalse
import com.apps.sancorp.ghananewsdigest.utils.invisible
import com.apps.sancorp.ghananewsdigest.utils.isEnded
import com.apps.sancorp.ghananewsdigest.utils.scaleUp
import com.apps.sancorp.ghananewsdigest.utils.setFont
import com.apps.sancorp.ghananewsdigest.utils.visible

/**
 * channels and selectedIds must keep the same length and order because every lookup uses one
 * position for both; a channel added without a matching flag makes binding its row throw.
 */
class CheckAdapter(context: Context, val channels : ArrayList<Channel>, private val itemClick: (Boolean, Channel) -> Unit ) : RecyclerView.Adapter<CheckAdapter.ViewHolder>() {
    /**
     * Highest position that has run the fall-down animation; it starts at -1 so that position 0
     * animates on its first bind.
     */
    private var lastPosition = -1
    var selectedIds = ArrayList<Boolean>()
    private val mContext: Context = context

    init {
        selectedIds.clear()
        selectedIds.initFalse(channels.size)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = parent.inflate(R.layout.check_source_card)
        return ViewHolder(inflatedView)
    }

    /**
     * Sets the flag of the first channel whose id matches and rebinds that row. The return exits
     * check itself, so later channels with the same id are left alone, and an unknown id changes
     * nothing. Unlike select, it never calls itemClick.
     */
    fun check(id : Int, isSelected : Boolean){
        channels.forEachIndexed{ index, channel ->
            if(id == channel.id){
                selectedIds[index] = isSelected
                notifyItemChanged(index)
                return
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        val mItemSelected = selectedIds[position]
        holder.channelName.setFont("OpenSans-Regular.ttf")
        holder.channelName.text = channel.name
        holder.channelPic.displayImage(channel.pic, true, true)

        // Listen for clicks
        holder.channelPic.setOnClickListener { select(!selectedIds[position], channels[position], position, holder) }
        // Each listener reads the flag when tapped, so it toggles the current state. Rebinding
        // replaces the listeners with ones that use the new position.
        holder.channelName.setOnClickListener { select(!selectedIds[position], channels[position], position, holder) }
        holder.check.setOnClickListener { select(!selectedIds[position], channels[position], position, holder) }

        // A selected row always plays the forward check. An unselected row reverses only if its
        // check is still showing, so a row that was never checked is left unchanged.
        if(mItemSelected){
            doCheckAnimation(holder, mItemSelected)
        }
        else{
            if(holder.check.visibility == View.VISIBLE){
                doCheckAnimation(holder, mItemSelected)
            }
        }
        setAnimation(holder.itemView, position)
    }

    override fun getItemCount() = channels.size

    /**
     * itemClick runs before the flag is stored, so inside the callback selectedIds[position] still
     * holds the old value. No notify is sent, so only the animation updates the row.
     */
    internal fun select(isSelected : Boolean, channel: Channel, position: Int, holder: ViewHolder) {
        itemClick(isSelected, channel)
        doCheckAnimation(holder, isSelected)
        selectedIds[position] = isSelected
    }

    private fun doCheckAnimation(holder: ViewHolder, isSelected: Boolean = true) {
        val check = holder.check

        if(isSelected){
            check.visible()
            check.scaleUp()
            check.playAnimation()
            holder.channelPic.invisible()
        }
        else{
            // A negative speed plays the check backwards, undoing the forward play.
            check.speed = -1f
            check.playAnimation()
            holder.channelPic.visible()
        }

        // The listener from an earlier call is dropped first, so they don't pile up on a reused view.
        check.removeAllUpdateListeners()
        check.addAnimatorUpdateListener {
            if(it.isEnded()){
                // Restores forward speed after any play ends, so the next selection animates
                // forwards.
                check.speed = 1f
            }
        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated if position > lastPosition
        if (position > lastPosition) {
            // lastPosition only grows, so rows that are bound again while scrolling back up don't
            // animate.
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.item_animation_fall_down)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // Stops a running fall-down animation so a reused view doesn't carry it into its next row.
        holder.clearAnimation()
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var channelName : TextView = convertView.findViewById<TextView>(R.id.source_name)
        var channelPic : ImageView = convertView.findViewById<ImageView>(R.id.source_pic)
        var check : LottieAnimationView  = convertView.findViewById<LottieAnimationView>(R.id.check)
        fun clearAnimation() {
            itemView.clearAnimation()
        }
    }
}
