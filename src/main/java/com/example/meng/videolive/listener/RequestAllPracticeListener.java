/*
 * Callbacks for a practice-list request: onSuccess gets the parsed list, and onError reports a
 * failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonPracticeInfo;

public interface RequestAllPracticeListener {
    void onSuccess(GsonPracticeInfo practiceInfo);
    void onError();
}
