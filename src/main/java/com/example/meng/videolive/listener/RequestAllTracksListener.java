/*
 * Callbacks for a tracks request: onSuccess gets the parsed tracks, and onError reports a failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonAllTracksList;

public interface RequestAllTracksListener {
    void onSuccess(GsonAllTracksList tracksList);
    void onError();
}
