/*
 * Callbacks for a sub-channel request: NetworkRequestImpl calls one of the two for each request.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.RoomInfo;

import java.util.List;

public interface RequestSubChannelListener {
    void onSuccess(List<RoomInfo> roomInfos);
    void onError();
}
