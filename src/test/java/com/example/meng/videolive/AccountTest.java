/*
 * Robolectric tests that drive the account screens against the server started by TestSupport. They
 * cover email login, registration via WeChat, logout, the account page and its edit and bind
 * screens, and purchased courses. Most server answers arrive asynchronously, so tests poll with
 * waitFor on the "jz" preferences or the latest toast. WeChat is played by starting
 * WXEntryActivity with answer extras, and the request the app sent is read back from
 * WXAPIFactory.lastRequest(). Small static helpers find views, type, click and pop the next
 * started activity, so each test reads as a user's path through the screens.
 */
package com.example.meng.videolive;

import static com.example.meng.videolive.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.meng.videolive.ui.BindEmailActivity;
import com.example.meng.videolive.ui.EditInfoActivity;
import com.example.meng.videolive.ui.MainActivity;
import com.example.meng.videolive.ui.PurchActivity;
import com.example.meng.videolive.ui.RegisterActivity;
import com.example.meng.videolive.ui.UserFragment;
import com.example.meng.videolive.ui.UserInfoActivity;
import com.example.meng.videolive.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh server and a cleared WXAPIFactory keep one test's last WeChat request from being
     * seen by the next.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        WXAPIFactory.reset();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume so its views exist and its
        // first requests are sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Pops the next activity the app started, or null when none was started, so assertNull(next())
     * means nothing opened.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Checks that the app started the expected screen, then builds that screen from the same
     * intent so its extras carry over.
     */
    private static <T extends Activity> T startNext(Class<T> screen) {
        return start(screen, assertOpens(screen, next()));
    }

    /**
     * The same preferences file WXEntryActivity and the screens write the account into.
     */
    private static SharedPreferences jz() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jz", Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so a field that passed validation
        // fails the comparison instead of throwing.
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    private static void select(Spinner s, int position) {
        s.setSelection(position);
        // Idling the main looper lets the selection listener run, which is what refills the class
        // spinner for the chosen grade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String item(Spinner s, int position) {
        return s.getAdapter().getItem(position).toString();
    }

    /** Lets any answer still on its way arrive. */
    private static void settle() {
        // Waits half a second so a late second toast or screen would show up in the assertions
        // that follow.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String newCode() {
        // Each call gives a new code, so each WeChat sign-in creates a new user; the server names
        // that user "wx_" plus the code.
        return "c" + System.nanoTime();
    }

    /** WeChat's answer to the app's SendAuth request, handed to WXEntryActivity. */
    private static void wxAnswer(String code, String state, int errCode) {
        // The code, state and errCode go in as extras of the launching intent, which
        // WXEntryActivity hands to its api to decode.
        start(WXEntryActivity.class, new Intent().putExtra("code", code).putExtra("state", state)
                .putExtra("errCode", errCode));
    }

    private static MainActivity seededMain() {
        // Logs in with the seeded email account, then opens the MainActivity that login started.
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        return startNext(MainActivity.class);
    }

    /** A new WeChat user signs in: WXEntryActivity opens UserInfoActivity. */
    private static UserInfoActivity wxUser(String code) {
        // State "app_login" with errCode 0 takes WXEntryActivity's server login path; the stored
        // uid shows it succeeded.
        wxAnswer(code, "app_login", 0);
        waitFor(() -> jz().contains("uid"));
        return startNext(UserInfoActivity.class);
    }

    private static UserInfoActivity userInfo(String code) {
        UserInfoActivity u = wxUser(code);
        // "SCHOOL1" is a valid registration code; checking it loads the grade spinner, whose
        // adapter appearing marks the end.
        type(u, R.id.regi_code, "SCHOOL1");
        click(u, R.id.check_regi_code);
        Spinner grade = u.findViewById(R.id.spinner_grade);
        waitFor(() -> grade.getAdapter() != null);
        return u;
    }

    @Test
    public void loginWithTheSeededAccountOpensMainAndItsAccountPage() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_email_edit, TestSupport.EMAIL);
        type(login, R.id.login_pwd, TestSupport.PWD);
        click(login, R.id.login_btn);
        waitFor(() -> jz().contains("uid"));
        Intent main = assertOpens(MainActivity.class, next());
        // The seeded account has uid "1" and, as the next lines show, a name and a class already
        // set.
        assertEquals("1", jz().getString("uid", ""));
        assertFalse(jz().getString("token", "").isEmpty());
        assertEquals("小明家长", jz().getString("username", ""));
        assertEquals("初一", jz().getString("grades", ""));
        assertEquals("初一3班", jz().getString("class_name", ""));

        MainActivity m = start(MainActivity.class, main);
        assertEquals("用户:小明家长  (点击修改班级)", text(m, R.id.mylive));
        assertEquals("邮箱：" + TestSupport.EMAIL, text(m, R.id.login_email));
        click(m, R.id.login_email_layout);
        // Tapping the email row opens nothing when the account already has an email.
        assertNull(next());
        click(m, R.id.vcode_layout);
        // The version row shows the app version as a toast.
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());
        TestSupport.assertOverTls("/auth/login");
    }

    @Test
    public void loginNeedsEmailAndPasswordAndShowsTheServersError() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.login_btn);
        assertEquals("邮箱不能为空", error(login, R.id.login_email_edit));
        type(login, R.id.login_email_edit, TestSupport.EMAIL);
        click(login, R.id.login_btn);
        assertEquals("密码不能为空", error(login, R.id.login_pwd));
        type(login, R.id.login_pwd, "wrong");
        click(login, R.id.login_btn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        settle();
        // Exactly one toast after settling means the error was not shown twice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(jz().contains("uid"));
        assertNull(next());
    }

    @Test
    public void logoutFromTheAccountPageAndFromUserInfoClearsAndOpensLogin() {
        MainActivity m = seededMain();
        click(m, R.id.logout_live_layout);
        assertTrue(jz().getAll().isEmpty());
        assertOpens(LoginActivity.class, next());
        assertTrue(m.isFinishing());

        UserInfoActivity u = wxUser(newCode());
        click(u, R.id.user_info_logout_btn);
        assertTrue(jz().getAll().isEmpty());
        assertOpens(LoginActivity.class, next());
        assertTrue(u.isFinishing());
    }

    @Test
    public void registerChecksTheCodeAndAsksWeChatToSignIn() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.login_register_btn);
        RegisterActivity r = startNext(RegisterActivity.class);
        click(r, R.id.check_regi_code);
        // An empty registration code is rejected locally before any request.
        assertEquals("请输入正确的注册码", error(r, R.id.regi_code));
        type(r, R.id.regi_code, "NO-SUCH-CODE");
        click(r, R.id.check_regi_code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, ShadowToast.shownToastCount());

        type(r, R.id.regi_code, "SCHOOL1");
        click(r, R.id.check_regi_code);
        Spinner grade = r.findViewById(R.id.spinner_grade);
        Spinner klass = r.findViewById(R.id.spinner_class);
        waitFor(() -> grade.getAdapter() != null);
        // SCHOOL1 has three grades, and the class count follows the grade: three classes for the
        // first grade, four for the second.
        assertEquals(3, grade.getCount());
        assertEquals("初三", item(grade, 2));
        select(grade, 0);
        assertEquals(3, klass.getCount());
        select(grade, 1);
        assertEquals(4, klass.getCount());
        assertEquals("4班", item(klass, 3));

        click(r, R.id.regi_btn);
        // Registering sends no request of its own; it asks WeChat with state "app_login", which
        // WXEntryActivity later routes to the server login.
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.lastRequest();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("app_login", req.state);
        assertNull(next());
    }

    @Test
    public void weChatsAnswerLogsInAndUserInfoCompletesTheAccount() {
        String code = newCode();
        UserInfoActivity u = userInfo(code);
        assertEquals("wx_" + code, jz().getString("wxname", ""));
        Spinner grade = u.findViewById(R.id.spinner_grade);
        Spinner klass = u.findViewById(R.id.spinner_class);
        assertEquals("初二", item(grade, 1));
        select(grade, 1);
        klass.setSelection(1);
        click(u, R.id.user_info_btn);
        // The username is required before the account is completed.
        assertEquals("用户名不能为空", error(u, R.id.username));
        type(u, R.id.username, "新家长");
        click(u, R.id.user_info_btn);
        waitFor(() -> jz().contains("class_name"));
        assertEquals("新家长", jz().getString("username", ""));
        assertEquals("初二", jz().getString("grades", ""));
        // Grade position 1 is "初二" and class position 1 is its second class, giving "初二2班".
        assertEquals("初二2班", jz().getString("class_name", ""));
        assertOpens(MainActivity.class, next());
        TestSupport.assertOverTls("/auth/edit_mobile_uinfo");
    }

    @Test
    public void userInfoShowsTheServersRefusalAndKeepsTheAccount() {
        UserInfoActivity u = userInfo(newCode());
        type(u, R.id.username, "新家长");
        // A stale token makes the server refuse; resetting toasts first lets waitFor see only the
        // new one.
        jz().edit().putString("token", "stale").commit();
        ShadowToast.reset();
        click(u, R.id.user_info_btn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(jz().contains("class_name"));
        assertNull(next());
    }

    @Test
    public void accountPageShowsTheAccountAndEditsTheClass() {
        String code = newCode();
        UserInfoActivity u = userInfo(code);
        MainActivity m = start(MainActivity.class, null);
        // A fresh WeChat user has no username and no email yet, so both rows show their empty
        // forms.
        assertEquals("用户:  (点击修改班级)", text(m, R.id.mylive));
        assertEquals("邮箱：无", text(m, R.id.login_email));
        assertEquals("微信：wx_" + code, text(m, R.id.bind_wx));
        type(u, R.id.username, "王家长");
        click(u, R.id.user_info_btn);
        waitFor(() -> jz().contains("class_name"));
        // Drops the MainActivity that saving started, so the next startNext sees EditInfoActivity.
        next();

        click(m, R.id.mylive_layout);
        EditInfoActivity e = startNext(EditInfoActivity.class);
        // The class saved above was left at the first grade and first class, "初一1班".
        assertEquals("当前班级：初一1班", text(e, R.id.cur_class));
        Spinner grade = e.findViewById(R.id.edit_grade);
        Spinner klass = e.findViewById(R.id.edit_class);
        waitFor(() -> grade.getAdapter() != null);
        assertEquals("初三", item(grade, 2));
        select(grade, 2);
        // Grade "初三" has only two classes.
        assertEquals(2, klass.getCount());
        klass.setSelection(1);
        click(e, R.id.edit_btn);
        waitFor(() -> "初三2班".equals(jz().getString("class_name", "")));
        assertTrue(e.isFinishing());
        // The open account page updates its row once the class edit is saved.
        assertEquals("用户:王家长  (点击修改班级)", text(m, R.id.mylive));
        TestSupport.assertOverTls("/session/my_school_data", "/session/edit_school_data");
    }

    @Test
    public void bindEmailFromTheAccountPage() {
        String code = newCode();
        wxUser(code);
        String token = jz().getString("token", "");
        MainActivity m = start(MainActivity.class, null);
        click(m, R.id.login_email_layout);
        BindEmailActivity b = startNext(BindEmailActivity.class);
        click(b, R.id.bind_btn);
        assertEquals("请输入正确的用户名", error(b, R.id.bind_email));
        String email = code + "@example.com";
        type(b, R.id.bind_email, email);
        click(b, R.id.bind_btn);
        assertEquals("请输入正确的密码", error(b, R.id.bind_pwd));
        type(b, R.id.bind_pwd, "secret");
        click(b, R.id.bind_btn);
        waitFor(() -> jz().contains("email"));
        assertEquals(email, jz().getString("email", ""));
        // Binding an email issues a new token in place of the WeChat one.
        assertNotEquals(token, jz().getString("token", ""));
        assertTrue(b.isFinishing());
        assertEquals("邮箱：" + email, text(m, R.id.login_email));
        TestSupport.assertOverTls("/auth/merge_mobile_to_user");
    }

    @Test
    public void bindWeChatFromTheAccountPage() {
        MainActivity m = seededMain();
        assertEquals("微信：请点击绑定", text(m, R.id.bind_wx));
        click(m, R.id.bind_wx_layout);
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.lastRequest();
        assertEquals("junzhi_login_bind", req.state);

        // errCode -2 reaches WXEntryActivity as an empty code, which is broadcast; the account
        // page reports the failure.
        wxAnswer("", "junzhi_login_bind", -2);
        assertEquals("获取微信登陆信息失败", ShadowToast.getTextOfLatestToast());
        String code = newCode();
        wxAnswer(code, "junzhi_login_bind", 0);
        waitFor(() -> jz().contains("wxname"));
        assertEquals("wx_" + code, jz().getString("wxname", ""));
        assertEquals("微信：wx_" + code, text(m, R.id.bind_wx));
    }

    @Test
    public void aBindAnsweredAfterTheAccountPageIsGoneIsStillTold() throws Exception {
        MainActivity m = seededMain();
        UserFragment user = (UserFragment) m.getSupportFragmentManager().findFragmentById(R.id.user_container);
        // Calls the bind handler directly so the fragment can be removed while the server's answer
        // is still pending.
        user.handleBindWx(m, new Intent("wx_login").putExtra("code", newCode()));
        long end = System.nanoTime() + 15_000_000_000L;
        // Spins, for up to 15 seconds, while the main looper is idle; work queued there means the
        // answer has arrived but not yet run.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end) {
            Thread.sleep(10); // until the answer waits on the main thread, not yet run
        }
        m.getSupportFragmentManager().beginTransaction().remove(user).commitNow();
        // Removing the fragment must unregister its bind receiver.
        assertFalse(TestSupport.registered(user, "wxBindReceiver"));
        // The answer that was already queued still shows its success toast after the fragment is
        // gone.
        waitFor(() -> "绑定微信成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purchasedCoursesListTheBoughtSessions() {
        MainActivity m = seededMain();
        click(m, R.id.focus_lives_layout);
        PurchActivity p = startNext(PurchActivity.class);
        waitFor(() -> p.getListAdapter() != null);
        boolean found = false;
        for (int i = 0; i < p.getListAdapter().getCount(); i++) {
            // Scans every row rather than a fixed position, so the order of the bought sessions
            // does not matter.
            found |= "初一数学".equals(((Map<?, ?>) p.getListAdapter().getItem(i)).get("pbtitle"));
        }
        assertTrue(found);
    }

    @Test
    public void noPurchasedCoursesShowsADialogThatClosesTheScreen() {
        // A new WeChat user has bought nothing, which is the case that shows the dialog.
        wxUser(newCode());
        PurchActivity p = start(PurchActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前没有购买课程", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog's button posts the close, so the looper must run before isFinishing() is
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }
}
