/*
 * Gson target for a comments answer. The top-level comments array becomes a list of CommentInfo,
 * each with an id, comment text, class time, session name and level. Keys missing from the JSON
 * leave the fields null or 0.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonAllCommentsList {
    private List<CommentInfo> comments;

    public List<CommentInfo> getComments() {
        return comments;
    }

    public static class CommentInfo {
        private int id;
        private String comment;
        private String class_time;
        private String sname;
        private int level;

        public int getId() {
            return id;
        }

        public String getComment() {
            return comment;
        }

        public String getClass_time() {
            return class_time;
        }

        public String getSname() {
            return sname;
        }

        public int getLevel() {
            return level;
        }
    }
}
