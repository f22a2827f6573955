package com.example.meng.videolive.ui;

/**
 * Plays a replay at the PATH extra (mediaId, SSID and ROOM_ID name the recording), the same way
 * as the live stream.
 */
public class VideoViewReplayActivity extends VideoViewPlayingActivity {
}
