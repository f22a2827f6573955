/*
 * One grade of a school as Gson fills it: its name, a level number and its class numbers. It has
 * no setters.
 */
package com.example.meng.videolive.bean;

import java.util.ArrayList;

public class GradeInfo {
    private String gradeName;
    private int level;
    private ArrayList<Integer> classes;

    public String getGradeName() {
        return gradeName;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<Integer> getClasses() {
        return classes;
    }
}
