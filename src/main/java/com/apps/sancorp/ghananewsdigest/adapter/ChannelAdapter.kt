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
                itemView.source_pic.displayImage(model.pic, shouldCrop = true, isChannel = true)
                return itemView.apply {
                    setOnClickListener { itemClick(model) }
                    if (allowLongClick)
                        setOnLongClickListener {
                            // A long press passes a copy of the channel marked with this pic and
                            // the row position as parser to the shared click callback; the list
                            // item itself is left as it was.
                            itemClick(model.copy(pic = "lllzi", parser = position))
                            // Returning true consumes the long press, so no click follows it.
                            true
                        }
                }
            }
        }

}
