/*
 * Callbacks for a replays request: onSuccess gets the parsed recordings, and onError reports a
 * failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonAllRecordingList;

public interface RequestAllReplaysListener {
    void onSuccess(GsonAllRecordingList recordingList);
    void onError();
}
