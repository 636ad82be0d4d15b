/*
 * Clicks the launcher screen's two buttons under Robolectric and checks which activity each one
 * starts. The shop button must start CategoriesTabBarLayoutActivity with a Category of id 0, and
 * building that intent must end with three tabs. The blog button must start BlogActivityNew.
 */
package com.syvetor.store.woodrjaberjavidi

import android.support.design.widget.TabLayout
import android.widget.Button
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogActivityNew
import com.syvetor.store.woodrjaberjavidi.activity.CategoriesTabBarLayoutActivity
import com.syvetor.store.woodrjaberjavidi.activity.MainActivity
import com.syvetor.store.woodrjaberjavidi.model.Category
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCoreTest {

    @Test
    fun launcherOpensShopAndBlog() {
        // The value is unused; the property is read only for its side effect, before any activity
        // is built.
        TestSupport.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.shopBtn).performClick()
        val shop = shadowOf(main).nextStartedActivity
        assertEquals(CategoriesTabBarLayoutActivity::class.java.name, shop.component!!.className)
        assertEquals(0, (shop.getSerializableExtra(CategoriesTabBarLayoutActivity.CATEGORY_EXTRA_TAG) as Category).id)
        val tabs = Robolectric.buildActivity(CategoriesTabBarLayoutActivity::class.java, shop).setup().get()
            .findViewById<TabLayout>(R.id.tabLayout)
        TestSupport.waitUntil { tabs.tabCount == 3 }
        main.findViewById<Button>(R.id.blogBtn).performClick()
        assertEquals(BlogActivityNew::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
