/*
 * Shows a blog screen that either lists posts straight away or lets the user walk down a tree of
 * categories until a category with no children, whose posts are then listed. The view model keeps
 * the fetched categories and the current category id, and the activity observes three of its
 * streams in turn. The categories result sets the first id, each id change shows that id's child
 * categories or asks for its posts, and the posts result fills the second list. Back and the
 * toolbar arrow move the id up to its parent, and the screen closes only at the root.
 */
package com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.syvetor.store.woodrjaberjavidi.AppContainer
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogCategoriesResponse
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogPostsResponse
import com.syvetor.store.woodrjaberjavidi.utils.Saied.CustomSnackbar
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome

import org.koin.android.architecture.ext.viewModel

class BlogActivityNew : AppCompatActivity() {

    /**
     * Comes from Koin's viewModel delegate, so the categories list and the current id outlive a
     * rotation.
     */
    val viewModel: BlogViewModel by viewModel()

    /**
     * Lazy so that the view is looked up only after setContentView has run in onCreate.
     */
    val loadingView by lazy {
        findViewById<FrameLayout>(R.id.progressbarFrame)
    }
    /**
     * A tapped category becomes the current id, and the id observer then shows its children or its
     * posts.
     */
    val categoriesAdapter = CategoriesAdapter {
        viewModel.categoryIdLiveData.value = it.catID
    }
    /**
     * Lazy so that the application is read on first use, at the end of onCreate, and not while the
     * activity is being built.
     */
    val blogType by lazy {
        (application as AppContainer).getShopOptions().blogType
    }

    val postsAdapter = BlogPostsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_new)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        with(supportActionBar!!) {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }


        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@BlogActivityNew)
            adapter = categoriesAdapter
        }

        findViewById<RecyclerView>(R.id.postsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@BlogActivityNew)
            adapter = postsAdapter
        }

        // Progress toggles the loading overlay, and Failure hides it and shows the message.
        viewModel.categoriesOutcome.observe(this, Observer { outcome ->
            when (outcome) {
                is Outcome.Progress -> renderLoading(outcome.loading)
                is Outcome.Failure -> renderError(outcome.e)
                is Outcome.Success<BlogCategoriesResponse> -> {
                    // This must be set before the id, because setting the id runs the id observer
                    // at once, and that observer filters this list.
                    viewModel.categories = outcome.data.data.categories
                    // Zero is used as the root parent, so the top-level categories show first; a
                    // screen made anew (rotation) keeps the category it was showing.
                    if (viewModel.categoryIdLiveData.value == null)
                        viewModel.categoryIdLiveData.value = 0 //default , root parent
                    renderLoading(false)
                }
            }
        })



        // With categories A (parent 0), B (parent 0) and C (parent A), id 0 shows A and B, id A
        // shows C, and id B has no children, so B's posts are fetched.
        viewModel.categoryIdLiveData.observe(this, Observer<Int> { categoryId ->
            val postCategories = viewModel
                .categories
                .filter { it.categoryParent == categoryId }
            if (postCategories.isNotEmpty()) {
                // The posts list is emptied so that only one of the two lists shows content at a
                // time.
                postsAdapter.clearData()
                categoriesAdapter.setData(postCategories)
            } else {
                viewModel.getBlogPosts(categoryId!!)
            }
        })



        //render posts
        viewModel.blogPostsOutcome.observe(this, Observer { outcome ->
            when (outcome) {
                is Outcome.Progress -> renderLoading(outcome.loading)
                is Outcome.Failure -> renderError(outcome.e)
                is Outcome.Success<BlogPostsResponse> -> {
                    // This mirrors the id observer: showing posts empties the categories list.
                    categoriesAdapter.clearData()
                    postsAdapter.setData(outcome.data.data)
                    renderLoading(false)
                }
            }
        })

        // Observers are registered first so that the loading outcome set by either call reaches
        // them; in POSTS mode categories are never fetched.
        if (blogType == BlogType.POSTS) {
            viewModel.getBlogPosts()
        } else {
            viewModel.fetchCategories()
        }


    }

    fun renderLoading(loading: Boolean) {
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * The overlay is hidden first so that the spinner does not stay over the error.
     */
    fun renderError(err: String) {
        renderLoading(false)
        CustomSnackbar.make(findViewById<LinearLayout>(R.id.rootView), err).show()
    }


    override
    fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar arrow goes through onBackPressed, so it climbs the category tree as the
        // system back key does.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    /**
     * At category 7 with parent 3, back sets id 3; at 3 with parent 0 it sets 0; at 0 or with no
     * id yet, the activity closes.
     */
    override fun onBackPressed() {
        if (viewModel.categoryIdLiveData.value == 0 ||
            viewModel.categoryIdLiveData.value == null) {
            super.onBackPressed()
        } else {
            viewModel.categoryIdLiveData.value = viewModel.getCurrentCategory().categoryParent
        }
    }


}
