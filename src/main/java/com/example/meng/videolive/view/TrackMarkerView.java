/*
 * Builds the chart marker's text once, in the constructor, from a single track. The text is the
 * test time, a total line, and a line for each subject whose mark is above zero.
 */
package com.example.meng.videolive.view;

import android.content.Context;
import android.widget.TextView;

import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GsonAllTracksList;
import com.github.mikephil.charting.components.MarkerView;

/**
 * The chart's marker for one track: its test time, total and each mark above 0, one per line.
 */
public class TrackMarkerView extends MarkerView {
    /**
     * NAMES and marks must stay in the same order, ten entries each, because index i of one labels
     * index i of the other.
     */
    private static final String[] NAMES = {"语文", "数学", "英语", "俄语", "物理", "化学", "生物", "历史", "地理", "政治"};

    public TrackMarkerView(Context context, int layoutResource, GsonAllTracksList.TrackInfo track) {
        super(context, layoutResource);
        int[] marks = {track.getYuwen(), track.getShuxue(), track.getYingyu(), track.getEyu(), track.getWuli(),
                track.getHuaxue(), track.getShengwu(), track.getLishi(), track.getDili(), track.getZhengzhi()};
        StringBuilder sb = new StringBuilder();
        sb.append(track.getTest_time());
        sb.append("\n总分：").append(track.getTotal());
        for (int i = 0; i < marks.length; i++) {
            // Marks of zero or less are left out. For a track with only yuwen 90 and shuxue 85 and
            // a total of 175, the text is the test time followed by the lines "总分：175", "语文：90"
            // and "数学：85".
            if (marks[i] > 0) {
                sb.append("\n").append(NAMES[i]).append("：").append(marks[i]);
            }
        }
        TextView content = (TextView) findViewById(R.id.marker_content);
        content.setText(sb.toString());
    }
}
