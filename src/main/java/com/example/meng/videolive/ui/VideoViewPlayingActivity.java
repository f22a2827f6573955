/*
 * Starts playback as soon as the screen is created: the VideoView from the video layout is pointed
 * at the PATH extra and started at once.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.example.meng.videolive.R;

/**
 * Plays the live stream at the PATH extra (ROOM_ID names its room).
 */
public class VideoViewPlayingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // The PATH extra must be present: without it getStringExtra returns null, and
        // Uri.parse(null) throws a NullPointerException.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("PATH")));
        videoView.start();
    }
}
