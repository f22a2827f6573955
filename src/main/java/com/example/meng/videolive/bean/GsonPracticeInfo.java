/*
 * Gson target for a practice list under data. Each PracticeInfo holds a name and a url, both plain
 * strings.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonPracticeInfo {
    private List<PracticeInfo> data;

    public List<PracticeInfo> getData() {
        return data;
    }

    public static class PracticeInfo {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
