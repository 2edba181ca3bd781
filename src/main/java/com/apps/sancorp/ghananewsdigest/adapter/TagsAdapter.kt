/*
 * Lists tags as text rows and passes the tapped tag to itemClick, which each ViewHolder receives
 * when it is created.
 */
package com.apps.sancorp.ghananewsdigest.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.Tags
import com.apps.sancorp.ghananewsdigest.utils.inflate

class TagsAdapter(private val tags: ArrayList<Tags>, private val itemClick: (Tags) -> Unit ) : RecyclerView.Adapter<TagsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = parent.inflate(R.layout.tag_layout)
        // Every holder gets the same itemClick, and only the bound model changes from row to row.
        return ViewHolder(inflatedView, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(tags[position])
    }

    override fun getItemCount() = tags.size

    class ViewHolder(convertView: View, val itemClick: (Tags) -> Unit) : RecyclerView.ViewHolder(convertView) {

        /**
         * Finds the text view on each bind, sets the tag text and replaces the row's click
         * listener, so a reused row reports the tag it now shows. It returns the row view.
         */
        fun bindItem(model: Tags): View = with(itemView) {
            val tagItem = itemView.findViewById<TextView>(R.id.tag_text)
            tagItem.text = model.tag
            itemView.setOnClickListener { itemClick(model) }
            return@with itemView
        }
    }
}
