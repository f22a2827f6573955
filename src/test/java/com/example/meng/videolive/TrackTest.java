/*
 * Tests the score screens after logging in: the chart of scores per subject, the list of all
 * tracks, adding, editing and deleting a track, and the release of receivers. Its static helpers
 * drive any screen without a toolbar or real layout, and EvaluationTest uses them too. menu fires
 * an options item, next builds the screen a click started, pickDate answers the date dialog, and
 * rows, find and click read and tap a ListView through its adapter. The chart and the list reload
 * on their own after each change, so tests wait until both show it.
 */
package com.example.meng.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.meng.videolive.ui.AddTrackActivity;
import com.example.meng.videolive.ui.AllTrackActivity;
import com.example.meng.videolive.ui.EditTrackActivity;
import com.example.meng.videolive.ui.MainActivity;
import com.example.meng.videolive.ui.TracksActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * The "jz" preferences from login; a test writes a stale token here to make the server refuse.
     */
    private SharedPreferences sp;

    @Before
    public void login() {
        sp = TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
    }

    /**
     * Takes the intent without waiting, so use it only where the start happens inside the click or
     * menu call. The class check catches a screen that opens the wrong target.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Fills a fresh MenuBuilder through the screen's onCreateOptionsMenu and performs the item
     * with that id, so a menu action runs without an action bar.
     */
    static void menu(Activity a, int id) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        m.performIdentifierAction(id, 0);
    }

    /**
     * month is zero-based, as in DatePicker: (2024, 1, 7) shows as 2024-02-7 on the score form,
     * and (2024, 2, 9) as 2024-03-09 on the evaluation form. Idling afterwards runs what the OK
     * button posted.
     */
    static void pickDate(Activity a, int button, int year, int month, int day) {
        a.findViewById(button).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Renders each adapter position with a null convertView and joins the text of the row's direct
     * children, each followed by '|': children showing a and b give "a|b|". The result is empty
     * while the adapter is unset, which is how the waits tell that a list has not loaded yet.
     */
    static List<String> rows(Activity a, int list) {
        ListView lv = (ListView) a.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            ViewGroup v = (ViewGroup) lv.getAdapter().getView(i, null, lv);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < v.getChildCount(); j++) {
                sb.append(((TextView) v.getChildAt(j)).getText()).append('|');
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /**
     * Position of the first row containing what, or -1 if none does. The match is on a substring,
     * so a unique comment is enough.
     */
    static int find(Activity a, int list, String what) {
        List<String> rows = rows(a, list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(what)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Taps the row that find locates through the ListView's item click, passing no view.
     */
    static void click(Activity a, int list, String what) {
        int i = find(a, list, what);
        ((ListView) a.findViewById(list)).performItemClick(null, i, i);
    }

    /**
     * Y values of the 总分 data set only. There is one per plotted track, so the list's size counts
     * tracks and its values are totals.
     */
    static List<Float> totals(LineChart chart) {
        List<Float> ys = new ArrayList<>();
        for (ILineDataSet s : chart.getData().getDataSets()) {
            for (int i = 0; s.getLabel().equals("总分") && i < s.getEntryCount(); i++) {
                ys.add(s.getEntryForIndex(i).getY());
            }
        }
        return ys;
    }

    /**
     * Returns once the chart has data, that is, once the track list has answered.
     */
    private TracksActivity tracks() {
        TracksActivity t = Robolectric.buildActivity(TracksActivity.class).setup().get();
        LineChart chart = (LineChart) t.findViewById(R.id.chart1);
        TestSupport.waitFor(() -> chart.getData() != null);
        return t;
    }

    private AllTrackActivity all(TracksActivity t) {
        menu(t, R.id.action_get_tracks);
        AllTrackActivity all = next(t, AllTrackActivity.class);
        TestSupport.waitFor(() -> !rows(all, R.id.all_tracks).isEmpty());
        return all;
    }

    /**
     * month 1 means February. An empty string leaves that field blank, which the form treats as no
     * mark.
     */
    private void fill(AddTrackActivity a, int day, String yuwen, String shuxue, String comment) {
        pickDate(a, R.id.add_track_time, 2024, 1, day);
        ((TextView) a.findViewById(R.id.add_yuwen)).setText(yuwen);
        ((TextView) a.findViewById(R.id.add_shuxue)).setText(shuxue);
        ((TextView) a.findViewById(R.id.add_track_comment)).setText(comment);
        menu(a, R.id.action_submit_track);
    }

    /**
     * Adds a track on 2024-02-20 with 80 and 70, waits for the list's reload to show it, then
     * opens it for editing.
     */
    private EditTrackActivity addAndOpen(AllTrackActivity all, String comment) {
        menu(all, R.id.action_add_track);
        AddTrackActivity add = next(all, AddTrackActivity.class);
        fill(add, 20, "80", "70", comment);
        TestSupport.waitFor(() -> find(all, R.id.all_tracks, comment) >= 0);
        click(all, R.id.all_tracks, comment);
        return next(all, EditTrackActivity.class);
    }

    @Test
    public void chartPlotsEachSubjectOldestFirstAndTapShowsMarker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tracks).performClick();
        TracksActivity t = next(main, TracksActivity.class);
        LineChart chart = (LineChart) t.findViewById(R.id.chart1);
        // The no-data text shows until the answer arrives.
        assertEquals("还没有添加数据", chart.getNoDataText());
        TestSupport.waitFor(() -> chart.getData() != null);

        List<String> names = Arrays.asList("总分", "语文", "数学", "英语", "俄语", "物理", "化学", "生物", "历史", "地理", "政治");
        for (ILineDataSet s : chart.getData().getDataSets()) {
            assertTrue(names.contains(s.getLabel()));
            for (int i = 0; i < s.getEntryCount(); i++) {
                // Every plotted mark is above zero, so subjects without a score are left out of
                // the data sets.
                assertTrue(s.getEntryForIndex(i).getY() > 0);
            }
        }
        int n = totals(chart).size();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        int mid = -1;
        // Labels of successive x positions must not go back in time, and the loop also finds the x
        // of 2024-01-15.
        for (int x = 0; x < n; x++) {
            String label = chart.getXAxis().getValueFormatter().getFormattedValue(x, null);
            assertTrue(x == 0 || !f.parse(label).before(f.parse(chart.getXAxis().getValueFormatter().getFormattedValue(x - 1, null))));
            mid = label.equals("2024-01-15") ? x : mid;
        }
        assertTrue(chart.getWidth() > 0);
        // Assumes the points are spread evenly across the chart's width: with width 1000, five
        // points and mid 2, the tap lands at 500.
        float px = chart.getWidth() * mid / (float) (n - 1);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, 10, 0));
        String marker = ((TextView) chart.getMarker().findViewById(R.id.marker_content)).getText().toString();
        // The marker shows the date, the total and each subject that has a score for that point.
        assertEquals("2024-01-15\n总分：280\n语文：89\n数学：94\n英语：97", marker);
    }

    @Test
    public void addTrackNeedsDateAndMarkThenReloadsChartAndList() {
        TracksActivity t = tracks();
        LineChart chart = (LineChart) t.findViewById(R.id.chart1);
        AllTrackActivity all = all(t);
        int before = totals(chart).size();
        menu(t, R.id.action_add_track);
        AddTrackActivity add = next(t, AddTrackActivity.class);
        menu(add, R.id.action_submit_track);
        assertEquals("请选择正确时间", toast());
        // With a date but no marks, the form asks for at least one subject.
        fill(add, 7, "", "", "");
        assertEquals("2024-02-7", text(add, R.id.add_track_time));
        assertEquals("请至少填写一科分数", toast());

        String comment = "add" + System.nanoTime();
        // Only 语文 is set, at 90, so the total is 90 and the row shows it.
        fill(add, 7, "90", "", comment);
        TestSupport.waitFor(add::isFinishing);
        assertEquals("添加成功", toast());
        // Both the list and the chart reload after the add, and waiting on both keeps the count
        // check from running before either one has updated.
        TestSupport.waitFor(() -> find(all, R.id.all_tracks, comment) >= 0
                && totals(chart).size() == before + 1);
        assertEquals("时间：2024-02-7|总分：90|备注：" + comment + "|", rows(all, R.id.all_tracks).get(find(all, R.id.all_tracks, comment)));

        // A stale token makes the server refuse; the form asks the user to log in again and stays
        // open.
        sp.edit().putString("token", "stale").commit();
        AddTrackActivity refused = Robolectric.buildActivity(AddTrackActivity.class).setup().get();
        fill(refused, 8, "90", "", "refused");
        TestSupport.waitFor(() -> "请重新登录".equals(toast()));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void allTracksListsEachTrackAndOpensItInEdit() {
        AllTrackActivity all = all(tracks());
        // A seeded track. Its edit screen shows blank subjects as 0 and the total in brackets.
        assertEquals("时间：2023-11-10|总分：275|备注：期中考试|", rows(all, R.id.all_tracks).get(find(all, R.id.all_tracks, "期中考试")));
        click(all, R.id.all_tracks, "期中考试");
        EditTrackActivity edit = next(all, EditTrackActivity.class);
        assertEquals("92", text(edit, R.id.edit_yuwen));
        assertEquals("0", text(edit, R.id.edit_wuli));
        assertEquals("(总分275)", text(edit, R.id.total_mark));
        assertEquals("2023-11-10", text(edit, R.id.edit_track_time));
        assertEquals("期中考试", text(edit, R.id.edit_track_comment));
        TestSupport.assertOverTls("/track/mlist");
    }

    @Test
    public void leavingTheScoreScreensReleasesTheirReceivers() throws Exception {
        ActivityController<TracksActivity> t = Robolectric.buildActivity(TracksActivity.class).setup();
        menu(t.get(), R.id.action_get_tracks);
        ActivityController<AllTrackActivity> all = Robolectric.buildActivity(AllTrackActivity.class,
                shadowOf(t.get()).getNextStartedActivity()).setup();
        // AllTrackActivity holds a registered receiver after setup, and destroying both screens
        // must remove each screen's receiver from LocalBroadcastManager.
        assertTrue(TestSupport.registered(all.get(), "trackChangeReceiver"));
        all.destroy();
        t.destroy();
        assertFalse(TestSupport.registered(all.get(), "trackChangeReceiver"));
        assertFalse(TestSupport.registered(t.get(), "trackChangeReceiver"));
    }

    @Test
    public void editSendsOnlyChangedFieldsAndNothingWhenUnchanged() {
        TracksActivity t = tracks();
        LineChart chart = (LineChart) t.findViewById(R.id.chart1);
        AllTrackActivity all = all(t);
        String comment = "edit" + System.nanoTime();
        EditTrackActivity unchanged = addAndOpen(all, comment);
        Intent intent = unchanged.getIntent();
        // With nothing changed, the screen finishes within the menu call and shows the success
        // toast.
        menu(unchanged, R.id.action_save_track);
        assertTrue(unchanged.isFinishing());
        assertEquals("修改成功", toast());

        // Both screens start from the same intent. The first sets 数学 to 60; the second, still
        // holding 数学 70, sets only 语文 to 85. Because only changed fields are sent, the total
        // becomes 85 + 60 = 145, where sending every field would give 85 + 70 = 155.
        EditTrackActivity first = Robolectric.buildActivity(EditTrackActivity.class, intent).setup().get();
        ((TextView) first.findViewById(R.id.edit_shuxue)).setText("60");
        menu(first, R.id.action_save_track);
        TestSupport.waitFor(first::isFinishing);
        EditTrackActivity stale = Robolectric.buildActivity(EditTrackActivity.class, intent).setup().get();
        ((TextView) stale.findViewById(R.id.edit_yuwen)).setText("85");
        menu(stale, R.id.action_save_track);
        TestSupport.waitFor(stale::isFinishing);
        assertEquals("修改成功", toast());
        TestSupport.waitFor(() -> rows(all, R.id.all_tracks).contains("时间：2024-02-20|总分：145|备注：" + comment + "|")
                && totals(chart).contains(145f));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheTrack() {
        TracksActivity t = tracks();
        LineChart chart = (LineChart) t.findViewById(R.id.chart1);
        AllTrackActivity all = all(t);
        String comment = "del" + System.nanoTime();
        int before = totals(chart).size();
        EditTrackActivity edit = addAndOpen(all, comment);
        TestSupport.waitFor(() -> totals(chart).size() == before + 1);

        menu(edit, R.id.action_del_track);
        // Cancel leaves the dialog closed and the screen open, and nothing is deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || edit.isFinishing());
        menu(edit, R.id.action_del_track);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除吗？", shadowOf(dialog).getMessage().toString());
        // Confirming deletes the track: the list loses the row and the chart drops back to its
        // count from before the add.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("删除成功", toast());
        TestSupport.waitFor(() -> find(all, R.id.all_tracks, comment) < 0
                && totals(chart).size() == before);
    }
}
