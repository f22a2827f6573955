/*
 * Robolectric tests of downloading exercise and practice files and opening them in a viewer. The
 * static helpers are shared with other tests: they open the next screen, wait for a list, read a
 * row, and replace a screen's parsed server answer by reflection. completeDownload plays the
 * DownloadManager: it checks the single enqueued request, fetches the file into the app's download
 * folder and broadcasts completion. The app must then toast and open the file through its
 * FileProvider URI. Failure cases check that a bad link enqueues no second request.
 */
package com.example.meng.videolive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.example.meng.videolive.ui.ExerciseDetailActivity;
import com.example.meng.videolive.ui.ExercisesActivity;
import com.example.meng.videolive.ui.MainActivity;
import com.example.meng.videolive.ui.PracticeDetailActivity;
import com.example.meng.videolive.ui.PracticesActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of the FileProvider content URI under which files in the external "download" folder
     * are shared.
     */
    static final String VIEWER = "content://com.example.meng.videolive.fileprovider/files/download/";

    /** FileProvider keeps its roots in a static cache; each test has its own external files folder. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Clears FileProvider's static root cache by reflection so the next test resolves its own
        // external folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static ListView list(Activity screen, int id) {
        ListView lv = screen.findViewById(id);
        // The adapter is set only when the server's answer has been parsed, so its presence marks
        // the list as loaded.
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    static String row(ListView lv, int position, String key) {
        return (String) ((Map<?, ?>) lv.getItemAtPosition(position)).get(key);
    }

    static int requests(Activity screen) {
        // Counts the requests enqueued with the shadow DownloadManager, to prove a click did or
        // did not start a download.
        return shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** Plays the host's DownloadManager: fetches the enqueued file and reports it complete. */
    static void completeDownload(Activity screen, String url, String name, String type) throws Exception {
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download must be queued, which is why later clicks on the same screen are
        // checked against a count of one.
        assertEquals(1, requests(screen));
        Cursor c = dm.query(new DownloadManager.Query());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        assertEquals(url, shadowOf(req).getUri().toString());
        File file = new File(shadowOf(req).getDestination().getPath());
        // The app must save to "download/" plus the file name inside its external files folder,
        // the folder VIEWER maps.
        assertEquals(new File(screen.getExternalFilesDir(""), "download/" + name), file);
        file.getParentFile().mkdirs();
        // Fetches the real bytes from the test server, so the file the viewer is given exists.
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath());
        }
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        viewer(screen, name, type);
    }

    static void viewer(Activity screen, String name, String type) {
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        // The viewer gets a content URI built from VIEWER and the file name, with a MIME type
        // taken from the name.
        assertEquals(VIEWER + name, view.getData().toString());
    }

    /** Stands for a server answer with this row: the screen's list then reads it. */
    static void answer(Activity screen, String field, String json) throws Exception {
        // Parses the JSON into the declared type of the named field and sets it, so the next item
        // click reads this row.
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(screen, new Gson().fromJson(json, f.getType()));
    }

    @Test
    public void exerciseDownloadsThenOpens() throws Exception {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_exercises).performClick();
        ExercisesActivity cats = next(main, ExercisesActivity.class);
        ListView lv = list(cats, R.id.exercises);
        assertEquals(3, lv.getCount());
        assertEquals("初一数学 有理数", row(lv, 1, "cat_name"));
        lv.performItemClick(null, 1, 0);
        ExerciseDetailActivity detail = next(cats, ExerciseDetailActivity.class);
        ListView items = list(detail, R.id.exercises);
        assertEquals("有理数乘除", row(items, 1, "eitem_name"));
        items.performItemClick(null, 1, 0);
        // Clicking the second item enqueues the exercise file, and completeDownload checks its
        // URL, destination and viewer.
        completeDownload(detail, "http://www.exercise-service.example/files/exercise_2_2.pdf", "exercise_2_2.pdf", "application/pdf");

        // A second click on a downloaded item opens the existing file without a new request; the
        // count stays at one below.
        items.performItemClick(null, 1, 0);
        viewer(detail, "exercise_2_2.pdf", "application/pdf");
        answer(detail, "parsedExerciseList",
                "{\"data\":[{\"exercise_name\":\"x\",\"file_url\":\"\"}]}");
        items.performItemClick(null, 0, 0);
        assertEquals("下载链接失效", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests(detail));
        TestSupport.assertOverTls("/exercise/categories", "/exercise/get_list");
    }

    @Test
    public void aDownloadOfNoKnownTypeOpensForAnyViewer() throws Exception {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        ExerciseDetailActivity detail = Robolectric.buildActivity(ExerciseDetailActivity.class,
                new Intent().putExtra("eid", 2)).setup().get();
        ListView items = list(detail, R.id.exercises);
        answer(detail, "parsedExerciseList",
                "{\"data\":[{\"exercise_name\":\"x\",\"file_url\":\"http%3A%2F%2Fwww.exercise-service.example%2Ffiles%2Fnotes\"}]}");
        items.performItemClick(null, 0, 0);
        completeDownload(detail, "http://www.exercise-service.example/files/notes", "notes", "*/*");
    }

    @Test
    public void practiceOfABoughtSessionDownloadsThenOpens() throws Exception {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_practices).performClick();
        PracticesActivity bought = next(main, PracticesActivity.class);
        ListView lv = list(bought, R.id.all_practices);
        assertEquals(1, lv.getCount());
        assertEquals("初一数学", row(lv, 0, "pbtitle"));
        lv.performItemClick(null, 0, 0);
        PracticeDetailActivity detail = next(bought, PracticeDetailActivity.class);
        ListView items = list(detail, R.id.all_practices);
        assertEquals("一元一次方程练习", row(items, 1, "ptitle"));
        items.performItemClick(null, 1, 0);
        completeDownload(detail, "http://www.practice-server.example/files/practice_2_2.pdf", "practice_2_2.pdf", "application/pdf");

        answer(detail, "parsedPracticeInfo",
                "{\"data\":[{\"name\":\"x\",\"url\":\"http%3A%2F%2Fwww.practice-server.example%2Ffiles%2F..\"}]}");
        items.performItemClick(null, 0, 0);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests(detail));
        TestSupport.assertOverTls("/practice/mlist");
    }
}
