/*
 * Binds each blog category row to its name and to a click listener that passes that row's category
 * to the onClick callback given in the constructor. The row layout and the list data come through
 * BaseAdapter's layoutResourceId and listData.
 */
package com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew

import android.support.v7.widget.RecyclerView

import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogCategoriesResponse
import com.syvetor.store.woodrjaberjavidi.utils.Saied.BaseAdapter
import com.syvetor.store.woodrjaberjavidi.widgets.StyledTextView

/**
 * The blog categories of one level; a tap hands the category to [onClick].
 */
class CategoriesAdapter(val onClick: (BlogCategoriesResponse.Data.Category) -> Unit) : BaseAdapter<BlogCategoriesResponse.Data.Category>() {
    override val layoutResourceId: Int = R.layout.item_blog_category

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = listData[position]
        holder.itemView.findViewById<StyledTextView>(R.id.categoryName).text = category.name
        // The listener captures this position's category, so a recycled row gets a listener for
        // its new category on each bind.
        holder.itemView.setOnClickListener { onClick(category) }
    }
}
