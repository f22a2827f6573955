/*
 * Holds a parsed exercise list response: Gson sets the private fields by matching their snake_case
 * names to JSON keys, and each ExerItem carries an id, exercise id, name and file URL read through
 * getters.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonExerciseList {
    private List<ExerItem> data;

    public List<ExerItem> getData() {
        return data;
    }

    public static class ExerItem {
        private int id;
        private int exercise_id;
        private String exercise_name;
        private String file_url;

        public int getId() {
            return id;
        }

        public int getExercise_id() {
            return exercise_id;
        }

        public String getFile_url() {
            return file_url;
        }

        public String getExercise_name() {
            return exercise_name;
        }
    }
}
