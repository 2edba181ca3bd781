package com.apps.sancorp.ghananewsdigest.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.displayImage
import com.apps.sancorp.ghananewsdigest.utils.inflate

import java.util.ArrayList

import kotlinx.android.synthetic.main.channel_card.view.*

class ChannelAdapter(private val allowLongClick: Boolean,
                     private val channels : ArrayList<Channel>,
                     private val itemClick: (Channel) -> Unit)
    : RecyclerView.Adapter<ChannelAdapter.ViewHolder>(){

        // Starts empty; nothing in this adapter adds to it.
        private var selectedIds : ArrayList<Boolean> = ArrayList()
        init {
            selectedIds.clear()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate( R.layout.channel_card ), itemClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindItem(channels[position], allowLongClick, position)
        }

    override fun getItemCount(): Int = channels.size

        class ViewHolder(convertView: View, private val itemClick: (Channel) -> Unit)
            : RecyclerView.ViewHolder(convertView) {
            fun bindItem(model: Channel, allowLongClick: Boolean = false,
                         position: Int) : View {
                itemView.source_name.text = model.name
                // Images are cropped and show a placeholder while loading.
                itemView.source_pic.displayImage(model.pic, cropImages = true, placeHolder = true)
                return itemView.apply {
                    setOnClickListener { itemClick(model) }
                    if (allowLongClick)
                        setOnLongClickListener {
                            // A long press marks the channel by overwriting pic with this marker
                            // and parser with the row position before the shared click callback
                            // runs; these changes stay on the list item.
                            model.pic = "lllzi"
                            model.parser = position
                            itemClick(model)
                            // Returning false leaves the long press unconsumed, so the view's own
                            // long-click handling still runs.
                            false
                        }
                }
            }
        }

}
