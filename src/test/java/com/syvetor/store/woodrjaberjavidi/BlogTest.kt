/*
 * Drives the blog screen under Robolectric through its RecyclerViews in its two modes. In
 * categories mode the test walks from the top categories to a leaf's posts and back with the back
 * button. In posts mode it lists every post and opens a tapped one in PostDetailActivity. An
 * unknown category id must show the server's error. Helpers lay the lists out at a fixed size so
 * that their rows exist as child views, then read or tap rows by the text of a given TextView.
 */
package com.syvetor.store.woodrjaberjavidi

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogActivityNew
import com.syvetor.store.woodrjaberjavidi.activity.PostDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlogTest {

    private fun startBlog(): BlogActivityNew {
        // Read only for its side effect, before the activity is built.
        TestSupport.server
        return Robolectric.buildActivity(BlogActivityNew::class.java).setup().get()
    }

    /** The list's rows after a layout pass. */
    private fun rows(blog: BlogActivityNew, listId: Int): List<View> {
        val list = blog.findViewById<RecyclerView>(listId)
        // RecyclerView creates child views only after measure and layout; an exact 1080 by 20000
        // px size lays out these short test lists whole, so childCount covers their rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(blog: BlogActivityNew, listId: Int, textId: Int) =
            rows(blog, listId).map { it.findViewById<TextView>(textId).text.toString() }

    private fun categories(blog: BlogActivityNew) = texts(blog, R.id.recyclerView, R.id.categoryName)
    private fun postTitles(blog: BlogActivityNew) = texts(blog, R.id.postsRecyclerView, R.id.postTitle)

    /**
     * first throws NoSuchElementException when no row shows exactly this text, which fails the
     * test at the tap.
     */
    private fun tap(blog: BlogActivityNew, listId: Int, textId: Int, text: String) =
            rows(blog, listId).first { it.findViewById<TextView>(textId).text.toString() == text }.performClick()

    private val top = listOf("اخبار فروشگاه", "راهنمای خرید", "رویدادها")
    private val buyingGuides = listOf("راهنمای پوشاک", "راهنمای کالای دیجیتال")

    @Test
    fun categoriesModeWalksDownToLeafPostsAndBackUp() {
        val blog = startBlog()
        TestSupport.waitUntil { categories(blog).isNotEmpty() }
        assertEquals(top, categories(blog))
        assertEquals(View.GONE, blog.findViewById<View>(R.id.progressbarFrame).visibility)

        tap(blog, R.id.recyclerView, R.id.categoryName, "راهنمای خرید")
        assertEquals(buyingGuides, categories(blog))

        tap(blog, R.id.recyclerView, R.id.categoryName, "راهنمای پوشاک")
        TestSupport.waitUntil { postTitles(blog).isNotEmpty() }
        assertEquals(listOf("چگونه سایز لباس را انتخاب کنیم", "نگهداری از لباس پشمی"), postTitles(blog))
        assertEquals(emptyList<String>(), categories(blog))
        val postRows = rows(blog, R.id.postsRecyclerView)
        assertEquals("۱۴۰۳/۰۳/۱۲", postRows[0].findViewById<TextView>(R.id.dateTV).text.toString())
        assertEquals(View.VISIBLE, postRows[0].findViewById<View>(R.id.thumbnail).visibility)
        // Post 5's thumbnail is "": no image.
        assertEquals(View.GONE, postRows[1].findViewById<View>(R.id.thumbnail).visibility)

        // The first back from the leaf returns to the parent's subcategories and clears the posts.
        // The second returns to the top level, and only the third, at the top, finishes the
        // activity.
        blog.onBackPressed()
        assertEquals(buyingGuides, categories(blog))
        assertEquals(emptyList<String>(), postTitles(blog))
        blog.onBackPressed()
        assertEquals(top, categories(blog))
        assertTrue(!blog.isFinishing)
        blog.onBackPressed()
        assertTrue(blog.isFinishing)
    }

    @Test
    fun postsModeListsEveryPostAndOpensTappedOne() {
        val app = RuntimeEnvironment.getApplication() as AppContainer
        // blog_type posts is set before startBlog builds the activity, so the screen starts with
        // posts and no category list.
        TestSupport.setShopOptions(app, """{"blog_type":"posts"}""")
        val blog = startBlog()
        TestSupport.waitUntil { postTitles(blog).isNotEmpty() }
        assertEquals(5, postTitles(blog).size)
        assertEquals(emptyList<String>(), categories(blog))

        tap(blog, R.id.postsRecyclerView, R.id.postTitle, "نکته\u200cهای خرید هدفون")
        val intent = shadowOf(blog).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(PostDetailActivity::class.java, intent).setup().get()
        assertEquals("نکته\u200cهای خرید هدفون", detail.findViewById<TextView>(R.id.postTitleTextView).text.toString())
        assertEquals("۱۴۰۳/۰۴/۲۰", detail.findViewById<TextView>(R.id.postDateTextView).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.postThumbnail).visibility)
        val content = detail.findViewById<TextView>(R.id.postContentTextView).text
        assertEquals("پیش از خرید، جدول مقایسه را ببینید.", content.toString().trim())
        // single() also asserts that the content holds exactly one link; the URL is checked only
        // by its ending and is passed as the assertion message, so a failure shows it.
        val link = (content as Spanned).getSpans(0, content.length, URLSpan::class.java).single()
        assertTrue(link.url, link.url.endsWith("/pages/headphones"))

        // No category id in posts mode: back leaves at once.
        blog.onBackPressed()
        assertTrue(blog.isFinishing)
    }

    @Test
    fun failedPostsLoadShowsServerMessage() {
        val blog = startBlog()
        TestSupport.waitUntil { categories(blog).isNotEmpty() }
        // An id the server doesn't know takes the leaf path and gets its 404.
        blog.viewModel.categoryIdLiveData.value = 9999
        assertEquals("دسته بلاگ پیدا نشد: 9999", TestSupport.waitForSnackbar(blog))
        // The loading overlay (clickable, full screen) must not stay over the lists.
        assertEquals(View.GONE, blog.findViewById<View>(R.id.progressbarFrame).visibility)
        // The failed load leaves the earlier top-level list in place instead of clearing it.
        assertEquals(top, categories(blog))
    }
}
