/*
 * Links each home-screen button to its activity through open, and places PhotoFragment and
 * UserFragment in their two containers.
 */
package com.example.meng.videolive.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.example.meng.videolive.R;

/**
 * The home screen: a button for each job's screen, the photo upload and the account page.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        open(R.id.main_lives, LivesActivity.class);
        open(R.id.main_tracks, TracksActivity.class);
        open(R.id.main_evals, EvaluationActivity.class);
        open(R.id.main_exercises, ExercisesActivity.class);
        open(R.id.main_practices, PracticesActivity.class);
        open(R.id.main_chat, ChatActivity.class);
        // The fragments are added only on first creation. After a recreation the FragmentManager
        // restores them itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.photo_container, new PhotoFragment())
                    .add(R.id.user_container, new UserFragment())
                    .commit();
        }
    }

    /**
     * The listener captures the screen class and builds a new Intent for it on every click.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
