/*
 * Binds each post from the posts response to a row showing its thumbnail, date and title, and
 * opens the detail screen when the row is tapped. Before opening, it copies the response item
 * field by field into a BlogPost model.
 */
package com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View

import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.activity.PostDetailActivity
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogPostsResponse
import com.syvetor.store.woodrjaberjavidi.model.BlogPost
import com.syvetor.store.woodrjaberjavidi.model.PostBuilder
import com.syvetor.store.woodrjaberjavidi.utils.Saied.BaseAdapter
import com.syvetor.store.woodrjaberjavidi.widgets.StyledTextView
import com.squareup.picasso.Picasso

class BlogPostsAdapter : BaseAdapter<BlogPostsResponse.BlogPost>() {
    override val layoutResourceId: Int = R.layout.item_blog_posts_list

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView!!
        val post = listData[position]

        // A null or empty thumbnail hides the image. Visibility is set on both branches because a
        // recycled row may still be hidden from an earlier post.
        if (!post.thumbnail.isNullOrEmpty()) {
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.VISIBLE
            Picasso.with(itemView.context)
                    .load(post.thumbnail)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.thumbnail))
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.GONE
        }

        itemView.findViewById<StyledTextView>(R.id.dateTV).text = post.date
        itemView.findViewById<StyledTextView>(R.id.postTitle).text = post.title

        // The listener is set on every bind, so a recycled row opens the post it currently shows.
        itemView.setOnClickListener {
            val newPost = BlogPost()
            newPost.content = post.content
            newPost.date = post.date
            newPost.syvetorVideoPost = post.syvetorVideoPost
            newPost.title = post.title
            newPost.id = post.id
            val postBuilder = PostBuilder()

            // When the post has no postBuilder, the new builder is still attached, but with null
            // elements.
            postBuilder.elements = post.postBuilder?.elements

            newPost.postBuilder = postBuilder
            newPost.thumbnail = post.thumbnail
            itemView.context.startActivity(
                    PostDetailActivity.newIntent(itemView.context, newPost))
        }

    }
}
