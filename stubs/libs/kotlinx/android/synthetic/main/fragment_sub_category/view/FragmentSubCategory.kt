// Stand-in for what the retired Kotlin Android Extensions plugin generated for fragment_sub_category.
package kotlinx.android.synthetic.main.fragment_sub_category.view

import android.support.v7.widget.RecyclerView
import android.view.View
import com.syvetor.store.woodrjaberjavidi.R

val View.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)
