package com.syvetor.store.woodrjaberjavidi.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.syvetor.store.woodrjaberjavidi.R;
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.SMSLoginFragment;

/**
 * Hosts the SMS sign-in steps; the verify step closes it once the customer is stored.
 */
public class LoginActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.login_screen_title);
        setupActionBar();

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.loginFragmentContainer, new SMSLoginFragment())
                    .commit();
        }
    }
}
