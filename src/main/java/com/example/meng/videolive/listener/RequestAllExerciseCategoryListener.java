/*
 * Callback receiving the parsed exercise categories on success, or an argument-free error signal.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.GsonExerciseCategories;

public interface RequestAllExerciseCategoryListener {
    void onSuccess(GsonExerciseCategories categories);
    void onError();
}
