/*
 * Gson target for an exam-track answer. tracks is a list of TrackInfo, one per test, holding an
 * int mark for each subject, a total, the test time and a comment. Gson matches JSON keys to these
 * field names exactly, so a key with any other spelling leaves its mark at 0. TrackMarkerView
 * reads the ten subject marks in the order the fields are declared.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonAllTracksList {
    private List<TrackInfo> tracks;

    public List<TrackInfo> getTracks() {
        return tracks;
    }

    public static class TrackInfo {
        private int id;
        private int yuwen;
        private int shuxue;
        private int yingyu;
        /**
         * eyu has no entry in Constants.session_list, but it does get its own label in
         * TrackMarkerView.
         */
        private int eyu;
        private int wuli;
        private int huaxue;
        private int shengwu;
        private int lishi;
        private int dili;
        private int zhengzhi;
        /**
         * total is taken from the answer as it is. Nothing here checks it against the sum of the
         * subject marks.
         */
        private int total;
        private String test_time;
        private String comment;

        public int getId() {
            return id;
        }

        public int getYuwen() {
            return yuwen;
        }

        public int getShuxue() {
            return shuxue;
        }

        public int getYingyu() {
            return yingyu;
        }

        public int getEyu() {
            return eyu;
        }

        public int getWuli() {
            return wuli;
        }

        public int getHuaxue() {
            return huaxue;
        }

        public int getShengwu() {
            return shengwu;
        }

        public int getLishi() {
            return lishi;
        }

        public int getDili() {
            return dili;
        }

        public int getZhengzhi() {
            return zhengzhi;
        }

        public int getTotal() {
            return total;
        }

        public String getTest_time() {
            return test_time;
        }

        public String getComment() {
            return comment;
        }
    }
}
