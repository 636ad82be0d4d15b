/*
 * Plays one video whose title and URL come from newIntent's extras. onCreate attaches a
 * MediaController anchored to the VideoView, so a tap shows play, pause and seek controls, then
 * sets the trimmed URL and starts playback straight away.
 */
package com.syvetor.store.woodrjaberjavidi.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syvetor.store.woodrjaberjavidi.R;

/**
 * Plays a product's video from its URL, with the platform's media controls.
 */
public class VideoPlayerActivity extends CustomActivity {

    private static final String EXTRA_TITLE = "com.syvetor.video_title";
    private static final String EXTRA_URL = "com.syvetor.video_url";

    public static Intent newIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setupActionBar();

        VideoView videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Trimmed so that leading or trailing spaces or newlines in the URL don't become part of
        // the parsed Uri.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL).trim()));
        // start() may be called before the video is prepared; VideoView begins playing once it is
        // ready.
        videoView.start();
    }
}
