/*
 * Binds download files to rows of item_download_link through BaseAdapter's listData. Each tap goes
 * to the system as a view intent, so the file opens in whichever app handles its address.
 */
package com.syvetor.store.woodrjaberjavidi.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.model.ProductDownloadFile
import com.syvetor.store.woodrjaberjavidi.utils.Saied.BaseAdapter

/**
 * A row per download with its name; a tap opens the file's address.
 */
class ProductDownloadLinksAdapter(val activity: Activity, downloads: List<ProductDownloadFile>) : BaseAdapter<ProductDownloadFile>() {
    override val layoutResourceId: Int = R.layout.item_download_link

    /**
     * The downloads are copied in once. The constructor parameter is not kept, so later changes to
     * that list do not reach the rows.
     */
    init {
        listData.addAll(downloads)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val download = listData[position]
        holder.itemView.findViewById<TextView>(R.id.downloadName).text = download.name
        holder.itemView.setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download.file)))
        }
    }
}
