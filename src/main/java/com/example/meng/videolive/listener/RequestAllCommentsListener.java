/*
 * Callbacks for a comments request: onSuccess gets the parsed list, and onError reports a failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonAllCommentsList;

public interface RequestAllCommentsListener {
    void onSuccess(GsonAllCommentsList commentsList);
    void onError();
}
