/*
 * Binds search results to grid cards. setItems swaps in a new list and redraws everything, and
 * onCreateViewHolder inflates one card layout per holder. onBindViewHolder fills the texts, loads
 * the cover through Glide and attaches click and focus listeners that capture the item bound at
 * that moment.
 */
package com.solletor.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solletor.tv.R
import com.solletor.tv.data.SearchResult

/**
 * 搜索结果网格：封面、片名、分类、日期；点击打开播放，获得焦点时交给 onItemFocus 放大。
 */
class SearchResultAdapter(
    private val onItemClick: (SearchResult) -> Unit,
    private val onItemFocus: (View) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    private var items: List<SearchResult> = emptyList()

    fun setItems(results: List<SearchResult>) {
        // The list is held by reference and every row is rebound, since no diff is computed.
        items = results
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.item_cover)
        val title: TextView = view.findViewById(R.id.item_title)
        val category: TextView = view.findViewById(R.id.item_category)
        val date: TextView = view.findViewById(R.id.item_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.category.text = item.category
        holder.date.text = item.date
        // Gray stands in while the cover loads and after a failed load, so a reused card shows
        // gray rather than its old picture meanwhile.
        Glide.with(holder.cover)
            .load(item.coverUrl)
            .placeholder(android.R.color.darker_gray)
            .error(android.R.color.darker_gray)
            .into(holder.cover)
        holder.itemView.setOnClickListener { onItemClick(item) }
        // Scaling up on focus gain is left to onItemFocus, but losing focus always animates back
        // to scale 1.0 over 150 ms, whatever the callback did.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) onItemFocus(v)
            else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
        }
    }

    override fun getItemCount(): Int = items.size
}
