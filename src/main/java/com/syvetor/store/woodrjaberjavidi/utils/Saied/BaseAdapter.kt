/*
 * Keeps the rows in listData, which setData replaces and clearData empties, each followed by a
 * full notifyDataSetChanged. Every view type gets a plain ViewHolder over the same layout, and the
 * item count is the list size.
 */
package com.syvetor.store.woodrjaberjavidi.utils.Saied

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A list adapter whose rows are all inflated from [layoutResourceId]; subclasses bind them.
 */
abstract class BaseAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract val layoutResourceId: Int

    val listData: MutableList<T> = mutableListOf()

    fun setData(list: List<T>) {
        listData.clear()
        // The items are copied into listData, so later edits to the caller's list do not reach the
        // adapter.
        listData.addAll(list)
        notifyDataSetChanged()
    }

    fun clearData() {
        listData.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = listData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutResourceId, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }
}
