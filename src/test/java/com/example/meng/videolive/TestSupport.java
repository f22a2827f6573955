package com.example.meng.videolive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests share: the stub server, started once per JVM, and a bounded wait for Volley. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The account that stubs/server/data.json seeds. */
    public static final String EMAIL = "parent@example.com";
    public static final String PWD = "123456";

    private static Object testApp;

    public static void startServer() {
        StubServer.startOnce();
        forgetReceivers();
    }

    /**
     * LocalBroadcastManager is one per process, and Robolectric never destroys a test's screens:
     * forgets the receivers of earlier tests' screens, which would answer this test's broadcasts.
     */
    private static void forgetReceivers() {
        if (testApp == RuntimeEnvironment.getApplication()) {
            return;
        }
        testApp = RuntimeEnvironment.getApplication();
        broadcasts("mReceivers").clear();
        broadcasts("mActions").clear();
    }

    /** One of the LocalBroadcastManager's maps: "mReceivers" by receiver, "mActions" by action. */
    private static Map<?, ?> broadcasts(String name) {
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField(name);
            f.setAccessible(true);
            return (Map<?, ?>) f.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (where Volley answers) until done says so, 15 s at the most. */
    public static void waitFor(Callable<Boolean> done) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no answer in time");
    }

    /** Fails if one of these paths got a token or a password over plain http (the stub notes those). */
    public static void assertOverTls(String... paths) {
        String clear = System.getProperty("stubserver.cleartext", "") + " ";
        for (String path : paths) {
            assertFalse(path + " went over http", clear.contains(" " + path + " "));
        }
    }

    /** A screen's field, by name. */
    public static Object field(Object screen, String name) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Whether the app's LocalBroadcastManager still holds the receiver in this field of a screen. */
    public static boolean registered(Object screen, String receiver) throws Exception {
        return broadcasts("mReceivers").containsKey((BroadcastReceiver) field(screen, receiver));
    }

    /** Volley's dispatcher threads still alive, of every queue in this JVM. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** Logs in through the launcher's LoginActivity as a user does; gives the "jz" preferences. */
    public static SharedPreferences login(String email, String pwd) {
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(pwd);
        login.findViewById(R.id.login_btn).performClick();
        final SharedPreferences sp = login.getSharedPreferences("jz", Context.MODE_PRIVATE);
        waitFor(() -> sp.contains("uid"));
        return sp;
    }
}
