/*
 * Drives the evaluation screens through Robolectric against the server that login starts: the list
 * reached from the main screen, the add form and its checks, the detail screen that edits, and
 * deletion after a confirm dialog. Each test logs in first, then builds each screen from the
 * intent the previous one started. TestSupport.waitFor runs the main looper until an answer shows
 * in the views. The menu, date, list and navigation helpers come from TrackTest. Tests that add
 * rows tag them with a System.nanoTime comment, so a row can be found by its own text among seeded
 * rows and rows from earlier runs.
 */
package com.example.meng.videolive;

import static com.example.meng.videolive.TrackTest.click;
import static com.example.meng.videolive.TrackTest.find;
import static com.example.meng.videolive.TrackTest.menu;
import static com.example.meng.videolive.TrackTest.next;
import static com.example.meng.videolive.TrackTest.pickDate;
import static com.example.meng.videolive.TrackTest.rows;
import static com.example.meng.videolive.TrackTest.text;
import static com.example.meng.videolive.TrackTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.meng.videolive.ui.AddEvaluationActivity;
import com.example.meng.videolive.ui.EvaluationActivity;
import com.example.meng.videolive.ui.EvaluationDetailActivity;
import com.example.meng.videolive.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    /**
     * Every test needs the uid and token in the "jz" preferences. Login also starts the server
     * once and clears broadcast receivers left by earlier tests' screens.
     */
    @Before
    public void login() {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
    }

    /**
     * Returns the list only after its first answer has rendered a row, so a later wait for a new
     * row runs against a loaded list rather than an empty one.
     */
    private EvaluationActivity list() {
        EvaluationActivity ev = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
        TestSupport.waitFor(() -> !rows(ev, R.id.evals).isEmpty());
        return ev;
    }

    /**
     * A spinner may get its adapter only after a request answers. Selecting or reading it before
     * then would act on no items, so callers go through this wait.
     */
    private static Spinner spinner(Activity a, int id) {
        Spinner s = (Spinner) a.findViewById(id);
        TestSupport.waitFor(() -> s.getAdapter() != null);
        return s;
    }

    /**
     * next takes the started intent without waiting, so the add action must start the form within
     * the menu call.
     */
    private AddEvaluationActivity openAdd(EvaluationActivity ev) {
        menu(ev, R.id.action_add_eval);
        return next(ev, AddEvaluationActivity.class);
    }

    /**
     * Level position 1 and zero-based month 2 give grade 2 and the date 2024-03-09. The new row
     * appears only after the list reloads, so the wait must come before the click that opens it in
     * the detail screen.
     */
    private EvaluationDetailActivity addAndOpen(EvaluationActivity ev, String comment) {
        AddEvaluationActivity add = openAdd(ev);
        spinner(add, R.id.add_eval_level).setSelection(1);
        pickDate(add, R.id.add_eval_time, 2024, 2, 9);
        ((TextView) add.findViewById(R.id.add_eval_commnet)).setText(comment);
        menu(add, R.id.action_submit_eval);
        TestSupport.waitFor(() -> find(ev, R.id.evals, comment) >= 0);
        click(ev, R.id.evals, comment);
        return next(ev, EvaluationDetailActivity.class);
    }

    @Test
    public void listShowsEachEvaluationWithLabels() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_evals).performClick();
        EvaluationActivity ev = next(main, EvaluationActivity.class);
        // The seeded evaluation is found by part of its comment, then its whole row is matched,
        // labels included.
        TestSupport.waitFor(() -> find(ev, R.id.evals, "讲解清楚") >= 0);
        assertTrue(rows(ev, R.id.evals).contains("时间：2024-03-05|科目：数学|年级：1|评价：讲解清楚，例题很好|"));
    }

    @Test
    public void addNeedsDateAndCommentThenReloadsTheList() {
        EvaluationActivity ev = list();
        AddEvaluationActivity add = openAdd(ev);
        Spinner level = spinner(add, R.id.add_eval_level);
        Spinner sname = spinner(add, R.id.add_eval_sname);
        assertEquals(3, level.getAdapter().getCount());
        assertEquals("初二", level.getAdapter().getItem(1));
        assertEquals(Constants.session_list.size(), sname.getAdapter().getCount());
        // Submitting with no date is refused first; the comment is checked only once a date is
        // set.
        menu(add, R.id.action_submit_eval);
        assertEquals("请选择正确时间", toast());
        pickDate(add, R.id.add_eval_time, 2024, 2, 9);
        assertEquals("2024-03-09", text(add, R.id.add_eval_time));
        ((TextView) add.findViewById(R.id.add_eval_commnet)).setText("  ");
        // A comment of only spaces counts as missing.
        menu(add, R.id.action_submit_eval);
        assertEquals("请填写评论", toast());

        String comment = "add" + System.nanoTime();
        // Position 1 of the level spinner comes back as grade 2 in the row, and position 3 of the
        // subject spinner as 物理.
        level.setSelection(1);
        sname.setSelection(3);
        ((TextView) add.findViewById(R.id.add_eval_commnet)).setText(comment);
        menu(add, R.id.action_submit_eval);
        // The form closes only when the server accepts the add, and the list then reloads on its
        // own.
        TestSupport.waitFor(add::isFinishing);
        assertEquals("添加成功", toast());
        TestSupport.waitFor(() -> rows(ev, R.id.evals).contains("时间：2024-03-09|科目：物理|年级：2|评价：" + comment + "|"));
        // Covers the school-data request that fills the spinners, as well as the add and the
        // reload.
        TestSupport.assertOverTls("/session/my_school_data", "/eval/add", "/eval/mlist");
    }

    @Test
    public void editShowsTheEvaluationAndSendsOnlyChangedFields() {
        EvaluationActivity ev = list();
        String comment = "edit" + System.nanoTime();
        // With no subject chosen, the detail shows position 0, 语文, along with the level picked at
        // position 1.
        EvaluationDetailActivity unchanged = addAndOpen(ev, comment);
        Intent intent = unchanged.getIntent();
        assertEquals(comment, text(unchanged, R.id.edit_eval_commnet));
        assertEquals("2024-03-09", text(unchanged, R.id.edit_eval_time));
        assertEquals("语文", spinner(unchanged, R.id.edit_eval_sname).getSelectedItem());
        assertEquals("初二", spinner(unchanged, R.id.edit_eval_level).getSelectedItem());
        // With nothing changed, saving finishes within the menu call and shows the success toast,
        // so no wait is needed.
        menu(unchanged, R.id.action_save_eval);
        assertTrue(unchanged.isFinishing());
        assertEquals("修改成功", toast());

        // Two more screens are built from the same intent, so both start from the original values.
        // The first changes only the comment; the second, still holding the old comment, changes
        // only the subject.
        EvaluationDetailActivity first = Robolectric.buildActivity(EvaluationDetailActivity.class, intent).setup().get();
        // Waits for the level data before saving, since without it the save is refused, as the
        // next test shows.
        spinner(first, R.id.edit_eval_level);
        ((TextView) first.findViewById(R.id.edit_eval_commnet)).setText(comment + "x");
        menu(first, R.id.action_save_eval);
        TestSupport.waitFor(first::isFinishing);
        EvaluationDetailActivity stale = Robolectric.buildActivity(EvaluationDetailActivity.class, intent).setup().get();
        spinner(stale, R.id.edit_eval_level);
        // Position 7 is 地理. Because only changed fields are sent, the stale screen's old comment
        // does not undo the first edit, and the row ends with the new subject and the comment plus
        // "x".
        spinner(stale, R.id.edit_eval_sname).setSelection(7);
        menu(stale, R.id.action_save_eval);
        TestSupport.waitFor(stale::isFinishing);
        assertEquals("修改成功", toast());
        TestSupport.waitFor(() -> rows(ev, R.id.evals).contains("时间：2024-03-09|科目：地理|年级：2|评价：" + comment + "x|"));
        TestSupport.assertOverTls("/eval/edit");
    }

    @Test
    public void saveWaitsForTheSchoolDataThatGivesTheLevel() {
        // A stale token makes the school-data request fail with 获取失败. The screen opens from an
        // intent that mirrors the seeded evaluation.
        RuntimeEnvironment.getApplication().getSharedPreferences("jz", Context.MODE_PRIVATE).edit()
                .putString("token", "stale").commit();
        Intent intent = new Intent().putExtra("evalId", 1).putExtra("evalComment", "讲解清楚")
                .putExtra("evalTime", "2024-03-05").putExtra("evalSname", "数学").putExtra("evalLevel", 1);
        EvaluationDetailActivity detail = Robolectric.buildActivity(EvaluationDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "获取失败".equals(toast()));
        // Counting toasts tells a new 获取失败 apart from the one already shown. Saving adds exactly
        // one toast and leaves the screen open, so nothing is saved without the level data.
        int shown = ShadowToast.shownToastCount();
        ((TextView) detail.findViewById(R.id.edit_eval_commnet)).setText("讲解清楚!");
        menu(detail, R.id.action_save_eval);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("获取失败", toast());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void leavingTheListReleasesItsReceiverAndQueue() throws Exception {
        // Baseline of live Volley dispatcher threads before the list creates its queue.
        long threads = TestSupport.volleyThreads();
        ActivityController<EvaluationActivity> ev = Robolectric.buildActivity(EvaluationActivity.class).setup();
        TestSupport.waitFor(() -> !rows(ev.get(), R.id.evals).isEmpty());
        // Both broadcasts reach the list's receiver and make it reload; the wait then sees the
        // queue's threads above the baseline.
        LocalBroadcastManager.getInstance(ev.get()).sendBroadcast(new Intent("refEval"));
        LocalBroadcastManager.getInstance(ev.get()).sendBroadcast(new Intent("refEval"));
        TestSupport.waitFor(() -> TestSupport.volleyThreads() > threads);
        // After destroy, the receiver must be gone from LocalBroadcastManager and the thread count
        // back at or below the baseline.
        ev.destroy();
        assertFalse(TestSupport.registered(ev.get(), "evalChangeReceiver"));
        TestSupport.waitFor(() -> TestSupport.volleyThreads() <= threads);
    }

    @Test
    public void deleteAfterConfirmReloadsTheListWithoutIt() {
        EvaluationActivity ev = list();
        String comment = "del" + System.nanoTime();
        EvaluationDetailActivity detail = addAndOpen(ev, comment);
        menu(detail, R.id.action_del_eval);
        // The confirm dialog's positive button sends the delete. The screen closes once the delete
        // is accepted, and the reloaded list no longer holds the comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(detail::isFinishing);
        assertEquals("删除成功", toast());
        TestSupport.waitFor(() -> find(ev, R.id.evals, comment) < 0);
        TestSupport.assertOverTls("/eval/del");
    }
}
