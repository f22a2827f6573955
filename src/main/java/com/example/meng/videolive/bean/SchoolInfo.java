/*
 * A school built by hand through setters rather than by Gson. setDataGrades stores the given list
 * itself, so later changes to that list show through getGrades.
 */
package com.example.meng.videolive.bean;

import java.util.ArrayList;

public class SchoolInfo {
    private int schoolId;
    private String schoolName;
    private ArrayList<GradeInfo> grades;

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setDataGrades(ArrayList<GradeInfo> grades) {
        this.grades = grades;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public ArrayList<GradeInfo> getGrades() {
        return grades;
    }
}
