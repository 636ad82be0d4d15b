/*
 * Holds the blog screen's state and issues its network requests. Each fetch first sets a loading
 * outcome and then sets the result on the main thread. The current category id lives here, and the
 * category list is assigned by the activity from the categories result.
 */
package com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.syvetor.store.woodrjaberjavidi.api.BlogApi
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogCategoriesResponse
import com.syvetor.store.woodrjaberjavidi.apiModels.BlogPostsResponse
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BlogViewModel(val blogApi: BlogApi) : ViewModel() {
    val categoriesOutcome: MutableLiveData<Outcome<BlogCategoriesResponse>>
        = MutableLiveData()
    val blogPostsOutcome: MutableLiveData<Outcome<BlogPostsResponse>>
        = MutableLiveData()

    val categoryIdLiveData : MutableLiveData<Int> = MutableLiveData()

    /**
     * This is assigned only by the activity on a categories success, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var categories : List<BlogCategoriesResponse.Data.Category>

    fun getCurrentCategory() : BlogCategoriesResponse.Data.Category {
        // The !! throws when no category has the current id, such as root id 0; the back handler
        // calls this only for a nonzero id.
        return categories.firstOrNull { it.catID == categoryIdLiveData.value }!!
    }

    fun fetchCategories() {
        categoriesOutcome.value = Outcome.loading(true)
        blogApi.getBlogCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    categoriesOutcome.value = Outcome.fromResult(it)
                })

    }

    /**
     * A null catId asks for posts with no category, which is used in POSTS mode.
     */
    fun getBlogPosts(catId: Int? = null) {
        blogPostsOutcome.value = Outcome.loading(true)
        blogApi.getCategoryPosts(catId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    blogPostsOutcome.value = Outcome.fromResult(it)
                })
    }
}
