/*
 * Callback receiving the parsed exercise list on success, or a bare error signal.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonExerciseList;

public interface RequestAllExerciseListListener {
    void onSuccess(GsonExerciseList exerciseList);
    void onError();
}
