/*
 * Callbacks for a school-data request: onSuccess gets the list of schools, and onError reports a
 * failure.
 */
package com.example.meng.videolive.listener;

import com.example.meng.videolive.bean.SchoolInfo;

import java.util.List;

public interface RequestSchoolDataListener {
    void onSuccess(List<SchoolInfo> schoolInfos);
    void onError();
}
