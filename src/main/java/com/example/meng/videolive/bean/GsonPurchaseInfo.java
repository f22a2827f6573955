/*
 * Gson target for purchase records under data. Each PurchInfo has an int sid, a name and an int
 * cf_id. Keys absent from the JSON read as 0 or null.
 */
package com.example.meng.videolive.bean;

import java.util.List;

public class GsonPurchaseInfo {
    private List<PurchInfo> data;

    public List<PurchInfo> getData() {
        return data;
    }

    public static class PurchInfo {
        private int sid;
        private String name;
        private int cf_id;

        public int getSid() {
            return sid;
        }

        public String getName() {
            return name;
        }

        public int getCf_id() {
            return cf_id;
        }
    }
}
