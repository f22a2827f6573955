/*
 * Callbacks for creating a stream: onSuccess gets the stream path, and onError reports a failure.
 */
package com.example.meng.videolive.listener;

public interface RequestCreateBaiduStreamListener {
    void onSuccess(String streamPath);
    void onError();
}
