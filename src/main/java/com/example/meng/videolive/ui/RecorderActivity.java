package com.example.meng.videolive.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.meng.videolive.R;

/**
 * Shows the stream path (PATH extra); pushing the camera to it needs a device and a streaming server, neither rebuilt here.
 */
public class RecorderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder);
        TextView path = (TextView) findViewById(R.id.recorder_path);
        path.setText(getIntent().getStringExtra("PATH"));
    }
}
