/*
 * Gson target for a school list under data. Each Data entry has an id, a name and its grades,
 * which Gson builds as GradeInfo objects by the same field-name matching.
 */
package com.example.meng.videolive.bean;

import java.util.ArrayList;
import java.util.List;

public class GsonSchoolInfos {
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private int id;
        private String name;
        private ArrayList<GradeInfo> grades;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ArrayList<GradeInfo> getGrades() {
            return grades;
        }
    }
}
