/*
 * Exercises the live-class screens after logging in: the grade tabs of LivesActivity and their
 * room lists, a room's detail with its live stream and replays, and the WeChat payment flow for
 * priced rooms. Helpers open LivesActivity from the main screen, wait for a ViewPager page's
 * fragment and its RecyclerView rows, and lay the list out so its rows have view holders. Each
 * next screen is built from the intent the previous one started. WXAPIFactory is reset before each
 * test; tests turn on its installed flag and read its last recorded request to see whether a
 * payment request went out.
 */
package com.example.meng.videolive;

import static com.example.meng.videolive.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.meng.videolive.ui.LiveDetailActivity;
import com.example.meng.videolive.ui.LivesActivity;
import com.example.meng.videolive.ui.MainActivity;
import com.example.meng.videolive.ui.UserInfoActivity;
import com.example.meng.videolive.ui.VideoViewPlayingActivity;
import com.example.meng.videolive.ui.VideoViewReplayActivity;
import com.example.meng.videolive.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Base of every video URI the player screens are expected to receive.
     */
    private static final String CDN = "http://cdn.videolive-service.example/files/";
    /**
     * Set by openLives and read by page, rooms and tap, so openLives must run before them.
     */
    private LivesActivity lives;

    @Before
    public void setUp() {
        // Each test starts with the installed flag off and no recorded request, which the install
        // warning and the assertNull checks rely on.
        WXAPIFactory.reset();
    }

    private void openLives() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_lives).performClick();
        // LivesActivity is built from the intent the main button started, so any extras it carries
        // reach the screen.
        lives = Robolectric.buildActivity(LivesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(main).clearNextStartedActivities();
    }

    private View page(int i) {
        ((ViewPager) lives.findViewById(R.id.view_pager)).setCurrentItem(i);
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>. The fragment exists only once the pager has made that page current and
        // the looper has run.
        String tag = "android:switcher:" + R.id.view_pager + ":" + i;
        waitFor(() -> lives.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return lives.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private RecyclerView rooms(int i) {
        RecyclerView rv = page(i).findViewById(R.id.store_house_ptr_rv);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        // Without measuring and laying out at 1000 by 2000, findViewHolderForAdapterPosition would
        // find no view holders for the rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tap(RecyclerView rv, String sname) {
        // Matches rows by nickname, and fails with the missing name if no row has it.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.room_nickname).equals(sname)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(sname);
    }

    private Intent next(Activity a) {
        // Unlike TrackTest.next, this waits, since these screens may start the next one only after
        // a request answers.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a showing dialog other than before, so a second dialog is not mistaken for the
     * first; passing null accepts any dialog.
     */
    private AlertDialog dialogAfter(AlertDialog before) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks that the intent opens the expected player, builds it and returns the URI its
     * VideoView was given.
     */
    private static String video(Class<? extends Activity> screen, Intent i) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, i).setup().get();
        return shadowOf((VideoView) a.findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void eachGradeTabListsItsRoomsAndAFailedRefreshSaysSo() {
        SharedPreferences sp = TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        openLives();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) lives.findViewById(R.id.tab_host)).getChildAt(0);
        // One tab per entry of the grades preference; after this login it holds only 初一.
        assertEquals(1, tabs.getChildCount());
        assertEquals("初一", ((TextView) tabs.getChildAt(0)).getText().toString());
        RecyclerView rv = rooms(0);
        assertEquals(4, rv.getAdapter().getItemCount());
        // Row 1 shows the name, viewers, price and time that the detail screen repeats later.
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("初一数学", text(row, R.id.room_nickname));
        assertEquals("48位观众", text(row, R.id.room_online));
        assertEquals("19.9元", text(row, R.id.room_price));
        assertEquals("周二 19:00-20:00", text(row, R.id.room_time));

        // An expired token makes the room request fail. After the failure toast, one second of
        // looper time lets the refresh indicator settle; it must then have stopped refreshing,
        // with an empty list.
        sp.edit().putString("token", "expired").commit();
        openLives();
        View failed = page(0);
        waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((PtrFrameLayout) failed.findViewById(R.id.store_house_ptr_frame)).isRefreshing());
        assertEquals(0, ((RecyclerView) failed.findViewById(R.id.store_house_ptr_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aWatchableRoomOpensItsDetailLiveStreamAndReplays() {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        openLives();
        RecyclerView rv = rooms(0);
        tap(rv, "初一语文");
        Intent chinese = next(lives);
        assertEquals(LiveDetailActivity.class.getName(), chinese.getComponent().getClassName());
        LiveDetailActivity first = Robolectric.buildActivity(LiveDetailActivity.class, chinese).setup().get();
        ListView replays = first.findViewById(R.id.rplview);
        waitFor(() -> replays.getAdapter() != null);
        assertEquals(2, replays.getAdapter().getCount()); // the replay still without a length is left out
        // Replay position 0 of 初一语文 opens the replay player on that room's file.
        replays.performItemClick(null, 0, 0);
        assertEquals(CDN + "room1_2024-03-04.mp4", video(VideoViewReplayActivity.class, next(first)));
        // rv is still laid out from rooms, so its rows can be tapped again without a new layout.
        tap(rv, "初一数学");
        LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class, next(lives)).setup().get();
        assertEquals("初一数学", text(detail.getWindow().getDecorView(), R.id.livename));
        assertEquals("48位观众", text(detail.getWindow().getDecorView(), R.id.livecount));
        assertEquals("周二 19:00-20:00", text(detail.getWindow().getDecorView(), R.id.class_detail_time));
        assertEquals("有理数与一元一次方程", text(detail.getWindow().getDecorView(), R.id.class_detail_desc));
        assertEquals("19.9元", text(detail.getWindow().getDecorView(), R.id.class_detail_price));
        ImageView logo = detail.findViewById(R.id.cur_live);
        // The math room shows its subject icon, checked by the resource the drawable was created
        // from.
        assertEquals(R.drawable.icon_shuxue, shadowOf(logo.getDrawable()).getCreatedFromResId());

        ListView lv = detail.findViewById(R.id.rplview);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        // Builds the replay row with a null convertView to read its date and length.
        View replay = lv.getAdapter().getView(0, null, lv);
        assertEquals("2024-03-05", text(replay, R.id.pbtitle));
        assertEquals("58:00", text(replay, R.id.pbtime));

        // Tapping the logo opens the live stream, and tapping a replay opens its recorded file.
        logo.performClick();
        assertEquals(CDN + "live_ss_2.m3u8", video(VideoViewPlayingActivity.class, next(detail)));
        lv.performItemClick(replay, 0, 0);
        assertEquals(CDN + "room2_2024-03-05.mp4", video(VideoViewReplayActivity.class, next(detail)));
    }

    @Test
    public void aPricedRoomAsksToPayThroughWeChatAndStaysUnpaid() throws Exception {
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        openLives();
        RecyclerView rv = rooms(0);
        tap(rv, "初一英语");
        // Tapping a priced room shows a dialog with the price and the date the purchase lasts
        // until.
        AlertDialog ask = dialogAfter(null);
        assertEquals("需要支付29.9元进行观看", shadowOf(ask).getTitle().toString());
        assertEquals("确认支付吗？支付后可观看至2024-07-15", shadowOf(ask).getMessage().toString());
        // With the installed flag off, confirming only warns. A second of looper time lets any
        // late request show before the check that none was recorded.
        confirm(ask);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(WXAPIFactory.lastRequest());

        WXAPIFactory.setWXAppInstalled(true);
        tap(rv, "初一英语");
        ask = dialogAfter(ask);
        confirm(ask);
        waitFor(() -> WXAPIFactory.lastRequest() != null);
        PayReq req = (PayReq) WXAPIFactory.lastRequest();
        assertEquals("WECHAT_APP_ID", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));
        // Rebuilds the signature of a WeChat Pay app request: the six fields in alphabetical key
        // order joined as key=value with &, then &key= and the merchant key, hashed with MD5.
        // %032x keeps leading zeros, and the comparison is in lower case so upper-case hex in the
        // request still matches.
        String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                + "&key=stub-pay-key";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), req.sign.toLowerCase());

        // No payment result came back, so the room still counts as unpaid and asks again.
        tap(rv, "初一英语");
        assertEquals("需要支付29.9元进行观看", shadowOf(dialogAfter(ask)).getTitle().toString());
    }

    @Test
    public void aRoomOfAnotherGradeAsksAgainBeforePaying() {
        SharedPreferences sp = TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        // Two grades in the preference give two tabs, and tab 1 holds the 初二 rooms.
        sp.edit().putString("grades", "初一,初二").commit();
        WXAPIFactory.setWXAppInstalled(true);
        openLives();
        tap(rooms(1), "初二数学");
        AlertDialog ask = dialogAfter(null);
        confirm(ask);
        // Confirming a room of a grade that differs asks a second time, and only the second
        // confirm sends the payment request.
        AlertDialog again = dialogAfter(ask);
        assertEquals("年级不一致！", shadowOf(again).getTitle().toString());
        assertNull(WXAPIFactory.lastRequest());
        confirm(again);
        assertEquals("WECHAT_APP_ID", ((PayReq) WXAPIFactory.lastRequest()).appId);
    }

    @Test
    public void anOrderTheServerRefusesShowsItsMessage() {
        SharedPreferences sp = TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        // A WeChat login with a code unique to this run. It stores wxname and starts the user info
        // screen, whose intent is kept for the logout below.
        Intent wx = new Intent().putExtra("code", "tlive" + System.nanoTime())
                .putExtra("state", "app_login").putExtra("errCode", 0);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        waitFor(() -> sp.contains("wxname"));
        Intent info = next(entry);
        openLives();
        tap(rooms(0), "初一数学");
        AlertDialog ask = dialogAfter(null);

        // With the price dialog already open, the user logs out from the info screen and logs back
        // in by email, so the order goes out for the email account.
        Robolectric.buildActivity(UserInfoActivity.class, info).setup().get()
                .findViewById(R.id.user_info_logout_btn).performClick();
        TestSupport.login(TestSupport.EMAIL, TestSupport.PWD);
        waitFor(() -> sp.contains("uid"));
        WXAPIFactory.setWXAppInstalled(true);
        confirm(ask);
        // The server refuses the order, the toast shows its message after the error prefix, and no
        // payment request follows.
        waitFor(() -> "返回错误已购买该课程".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(WXAPIFactory.lastRequest());
    }
}
