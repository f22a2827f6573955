package com.example.meng.videolive;

import java.util.Arrays;
import java.util.List;

/**
 * The subjects a user can evaluate, and their cf_ids, position for position.
 */
public class Constants {
    public static final List<String> session_list = Arrays.asList(
            "语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治");
    public static final List<Integer> pos_list = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9);
}
