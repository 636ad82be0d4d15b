/*
 * Launch screen with two buttons. The shop button builds a Category in memory with id 0 and the
 * app's name, then opens CategoriesTabBarLayoutActivity through its companion's intent builder so
 * the tabs start at the top level. The blog button opens BlogActivityNew directly. This screen
 * shows no up arrow, since it never calls setupActionBar.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogActivityNew;
import com.syvetor.store.woodrjaberjavidi.model.Category;

/**
 * The launcher: two entries, the shop (the root category's tabs) and the blog.
 */
public class MainActivity extends CustomActivity {

    /**
     * The server lists the top-level categories under parent 0.
     */
    private static final int ROOT_CATEGORY_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.shopBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not loaded from the server; only the id and name are filled in.
                Category rootCategory = new Category();
                rootCategory.setId(ROOT_CATEGORY_ID);
                rootCategory.setName(getString(R.string.app_name));
                // mActivity is used because inside the anonymous listener, this refers to the
                // listener.
                startActivity(CategoriesTabBarLayoutActivity.Companion.showCategoriesTabBarLayoutActivity(rootCategory, mActivity));
            }
        });
        findViewById(R.id.blogBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, BlogActivityNew.class));
            }
        });
    }
}
