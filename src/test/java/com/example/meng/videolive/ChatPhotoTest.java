/*
 * Robolectric tests of the chat screen's WebSocket and of camera photos uploaded to BOS. The chat
 * test opens ChatActivity from MainActivity, has a second client speak in room 1, and checks that
 * the screen shows and toasts each line and closes its socket when destroyed. The photo tests play
 * the camera through shoot(); they then wait for the uploaded copies in the folder named by the
 * "bos.upload.dir" property and count media-scan broadcasts. Files are written under a per-test
 * temporary folder, and FileProvider's root cache is cleared after each test.
 */
package com.example.meng.videolive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.example.meng.videolive.ui.ChatActivity;
import com.example.meng.videolive.ui.MainActivity;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatPhotoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reuses DownloadTest's cleanup, because the photo's output URI also comes from
        // FileProvider, whose root cache would otherwise keep the previous test's folder.
        new DownloadTest().forgetFileProviderRoots();
    }

    @Test
    public void chatShowsWhatRoomOneSays() throws Exception {
        TestSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_chat).performClick();
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ChatActivity chat = screen.get();
        TextView text = chat.findViewById(R.id.myinternet_tcpclient_EditText01);
        // The screen logs itself in as "test4" on connect, and its text view shows every message
        // received.
        TestSupport.waitFor(() -> text.getText().toString().contains("\"client_name\":\"test4\""));

        String word = "大家好" + System.nanoTime();
        // A second client in the same room; its callbacks do nothing because only the chat
        // screen's view is checked.
        WebSocketClient other = new WebSocketClient(new URI("ws://www.server.example:7272"), new Draft_17()) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String m) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        other.connectBlocking();
        // The client must join room 1 before speaking; the server then relays the say with this
        // client's name as "from_client_name".
        other.send("{\"type\":\"login\",\"client_name\":\"tex\",\"room_id\":\"1\"}");
        other.send("{\"type\":\"say\",\"content\":\"" + word + "\"}");
        TestSupport.waitFor(() -> text.getText().toString().contains(word));
        other.closeBlocking();
        String[] lines = text.getText().toString().split("\n");
        // The first line is the chat screen's own login to room 1.
        assertTrue(lines[0], lines[0].startsWith("{\"type\":\"login\",\"client_name\":\"test4\",\"room_id\":\"1\""));
        String last = lines[lines.length - 1];
        assertTrue(last, last.startsWith("{\"type\":\"say\",\"from_client_name\":\"tex\",\"content\":\"" + word + "\""));
        // Each received message is also shown as a toast.
        assertEquals(last, ShadowToast.getTextOfLatestToast());

        // Read by reflection before destroy, so the test can check that the screen's own socket is
        // closing.
        WebSocketClient socket = (WebSocketClient) TestSupport.field(chat, "webSocketWorker");
        screen.destroy();
        TestSupport.waitFor(() -> socket.getReadyState() == WebSocket.READYSTATE.CLOSING
                || socket.getReadyState() == WebSocket.READYSTATE.CLOSED);
    }

    /** The uploaded objects, once there are n and each is whole. */
    private File[] uploads(int n, File temp1) {
        File bucket = new File(tmp.getRoot(), "upload-bucket1");
        // Waits for n objects, each as long as temp1 and non-empty, so an upload still being
        // written is not compared.
        TestSupport.waitFor(() -> bucket.list() != null && bucket.list().length == n && temp1.exists()
                && Arrays.stream(bucket.listFiles()).allMatch(f -> f.length() == temp1.length() && f.length() > 0));
        return bucket.listFiles();
    }

    /**
     * Counts the media-scanner broadcasts the app sent, one per saved photo.
     */
    private static long scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count();
    }

    @Test
    public void cameraPhotoGoesToBosAndCancelledOneDoesNot() throws Exception {
        System.setProperty("bos.upload.dir", tmp.getRoot().getPath());
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File temp1 = new File(main.getExternalFilesDir(""), "temp1.jpg");

        // A cancelled shot keeps no local file and uploads nothing, so even the bucket folder is
        // never created.
        shoot(main, Activity.RESULT_CANCELED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(temp1.exists());
        assertFalse(new File(tmp.getRoot(), "upload-bucket1").exists());

        shoot(main, Activity.RESULT_OK);
        File uploaded = uploads(1, temp1)[0];
        // The object name is "1_" then digits; the 1 matches the seeded account's uid.
        assertTrue(uploaded.getName(), uploaded.getName().matches("1_\\d+\\.jpg"));
        assertArrayEquals(Files.readAllBytes(temp1.toPath()), Files.readAllBytes(uploaded.toPath()));
        // The camera wrote a 1200x600 image, but the kept file is 600 wide, so the app scales the
        // photo before saving and uploading.
        assertEquals(600, BitmapFactory.decodeFile(temp1.getPath()).getWidth());
        TestSupport.waitFor(() -> scans() == 1);

        // a second photo is an object of its own, uploaded even when the screen is left meanwhile
        shoot(main, Activity.RESULT_OK);
        Fragment photo = main.getSupportFragmentManager().findFragmentById(R.id.photo_container);
        // Removes the photo fragment right after the second shot; the upload must still complete.
        main.getSupportFragmentManager().beginTransaction().remove(photo).commitNow();
        uploads(2, temp1);
        TestSupport.waitFor(() -> scans() == 2);
    }

    /** Taps the shoot button and plays the camera: a 1200x600 JPEG into EXTRA_OUTPUT, then the result. */
    static void shoot(MainActivity main, int result) throws Exception {
        main.findViewById(R.id.shoot_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera must write to the URI the app passed as EXTRA_OUTPUT, so the app finds the
        // photo there.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream os = main.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result carries no data intent, as a camera that wrote to EXTRA_OUTPUT would return.
        shadowOf(main).receiveResult(camera.intent, result, null);
    }
}
