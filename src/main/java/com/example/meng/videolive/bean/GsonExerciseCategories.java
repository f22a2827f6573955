/*
 * Holds a parsed exercise category response: Gson fills the private fields by reflection, matching
 * the snake_case field names to JSON keys, and callers read them only through getters.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonExerciseCategories {
    private List<ExerCat> data;

    public List<ExerCat> getData() {
        return data;
    }

    public static class ExerCat {
        private int id;
        private int cf_id;
        private int grade_level;
        private String cat_name;

        public int getId() {
            return id;
        }

        public int getCf_id() {
            return cf_id;
        }

        public int getGrade_level() {
            return grade_level;
        }

        public String getCat_name() {
            return cat_name;
        }
    }
}
