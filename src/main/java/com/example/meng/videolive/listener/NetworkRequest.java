package com.example.meng.videolive.listener;

import org.json.JSONObject;

public interface NetworkRequest {
    void getSubChannel(String url, RequestSubChannelListener listener);

    void getBaiduStreamUrl(int id, String sessionId, int rid, int cfId, String sname, int online,
                           String ssid, int position, RequestStreamUrlListener listener);

    /** Blocks until the answer arrives: call it off the main thread. */
    JSONObject getUpTokenInfo(String uid, String atoken);
}
