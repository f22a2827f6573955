/*
 * Shows the account page, with username, email and bound WeChat name read from the "jz"
 * preferences. Its rows open other activities, show the app version, start a WeChat auth request,
 * or log out. A local receiver made in onCreate handles "refu", plus "bind_email" and "wx_login"
 * while those values are not yet stored. handleBindWx routes each broadcast to a label refresh, or
 * sends the auth code in a POST that saves the returned token and wxname. The view is inflated
 * once and reused across onCreateView calls.
 */
package com.example.meng.videolive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.LoginActivity;
import com.example.meng.videolive.R;
import com.example.meng.videolive.listener.RequestCreateBaiduStreamListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserFragment extends Fragment {

    /**
     * Inflated once and kept, so the click listeners that init sets stay attached when the
     * fragment's view is requested again.
     */
    private View uView;
    /**
     * Loaded in onCreate, and the logout branch assigns it again.
     */
    private SharedPreferences sp = null;
    private RequestQueue mRequestQueue = null;
    private TextView mylive;
    /**
     * Used by the bind response, whose edits are committed only when the returned uid is
     * non-empty.
     */
    private SharedPreferences.Editor editor = null;
    LocalBroadcastManager broadcastManager = null;
    private IWXAPI api;

    /**
     * Its actions are fixed in onCreate, so a value stored later does not remove its action from
     * the filter.
     */
    BroadcastReceiver wxBindReceiver = null;
    private TextView login_email = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getActivity().getSharedPreferences("jz", Context.MODE_PRIVATE);
        editor = sp.edit();
        api = WXAPIFactory.createWXAPI(getActivity(), null);
        api.registerApp("YOUR_WX_APP_ID");

        // Owned by this fragment and stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        wxBindReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBindWx(context, intent);
            }
        };
        // Actions are added only for values still missing, so once both email and wxname are
        // stored only refu reaches the receiver.
        if(!sp.contains("wxname")) {
            intentFilter.addAction("wx_login");
        }
        if(!sp.contains("email")) {
            intentFilter.addAction("bind_email");
        }
        intentFilter.addAction("refu");
        broadcastManager.registerReceiver(wxBindReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(wxBindReceiver);
        mRequestQueue.stop();
    }

    /**
     * Reads the username from preferences on each call, so it shows whatever value is currently
     * stored.
     */
    public void refreshUsername() {
        mylive.setText("用户:" + sp.getString("username", "") + "  (点击修改班级)");
    }

    public void refreshUserEmail() {
        login_email.setText("邮箱：" + sp.getString("email", ""));
    }

    /**
     * Routes by action: refu and bind_email refresh labels. The only other registered action is
     * wx_login, which is expected to carry a "code" extra.
     */
    public void handleBindWx(Context context, Intent intent) {
        if(intent.getAction().equals("refu")) {
            refreshUsername();
        } else if(intent.getAction().equals("bind_email")) {
            refreshUserEmail();
        } else {
            final String code = intent.getStringExtra("code");
            // An empty code gets only a toast, and no request is sent.
            if(code.length() == 0) {
                Toast.makeText(getActivity().getApplicationContext(), "获取微信登陆信息失败", Toast.LENGTH_SHORT).show();
            } else {
                // The answer's toasts use the application, since the fragment may be gone by then.
                final Context appContext = getActivity().getApplicationContext();
                StringRequest request = new StringRequest(Request.Method.POST, "https://api.scoreboard.example/auth/merge_wx_to_user",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // When the reply carries errmsg it is shown as is, and nothing
                                    // is stored.
                                    if(jo.has("errmsg")) {
                                        Toast.makeText(appContext, jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        String uid = jo.getString("uid");
                                        String atoken = jo.getString("atoken");

                                        // The token and wxname edits are written only by the
                                        // commit below, which runs only when the returned uid is
                                        // non-empty.
                                        editor.putString("token", atoken);
                                        String wxnm = jo.getString("wxname");
                                        editor.putString("wxname", wxnm);
                                        if(!uid.equals("")) {
                                            editor.commit();
                                            Toast.makeText(appContext, "绑定微信成功", Toast.LENGTH_SHORT).show();
                                            // After a successful bind, later wx_login, bind_email
                                            // and refu broadcasts no longer reach this fragment.
                                            broadcastManager.unregisterReceiver(wxBindReceiver);
                                            TextView login_wx = (TextView) uView.findViewById(R.id.bind_wx);
                                            login_wx.setText("微信：" + sp.getString("wxname", ""));

                                        }

                                    }
                                } catch (Exception e) {
                                    // Catches JSON errors, such as a missing uid, atoken or wxname
                                    // key, so a bad reply only logs.
                                    Log.e("TEST", "onResponse: roomInfo is null", e);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(appContext, "绑定失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Read when the request is sent, with the same fallbacks TracksActivity
                        // uses.
                        params.put("uid", sp.getString("uid", "0"));
                        params.put("atoken", sp.getString("token", "default"));
                        params.put("wxcode", code);
                        return params;
                    }
                };
                mRequestQueue.add(request);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating only once keeps the view and its listeners. The labels below are still
        // refreshed on every call.
        if(uView == null) {
            uView = inflater.inflate(R.layout.user_frag, container, false);
            init(uView);
        }
        final ViewGroup parent = (ViewGroup) uView.getParent();
        mylive = (TextView) uView.findViewById(R.id.mylive);
        login_email = (TextView) uView.findViewById(R.id.login_email);
        TextView login_wx = (TextView) uView.findViewById(R.id.bind_wx);
        SharedPreferences sp = getActivity().getSharedPreferences("jz", Context.MODE_PRIVATE);
        mylive.setText("用户:" + sp.getString("username", "") + "  (点击修改班级)");
        // Uses contains rather than the empty default, so a missing email is shown differently
        // from a stored one.
        if(sp.contains("email")) {
            login_email.setText("邮箱：" + sp.getString("email", ""));
        } else {
            login_email.setText("邮箱：无");
        }
        if(sp.contains("wxname")) {
            login_wx.setText("微信：" + sp.getString("wxname", ""));
        } else {
            login_wx.setText("微信：请点击绑定");
        }

        // the cached view may still be attached to a previous container
        if (parent != null) {
            parent.removeView(uView);
        }
        return uView;
    }

    /**
     * Every row shares one click handler that switches on the view id.
     */
    private void init(View view) {

        LinearLayout mylive_layout = (LinearLayout) view.findViewById(R.id.mylive_layout);
        LinearLayout focus_layout =  (LinearLayout) view.findViewById(R.id.focus_lives_layout);
        LinearLayout logout_live_layout = (LinearLayout) view.findViewById(R.id.logout_live_layout);
        LinearLayout vcode_layout = (LinearLayout) view.findViewById(R.id.vcode_layout);
        LinearLayout bindWx_layout = (LinearLayout) view.findViewById(R.id.bind_wx_layout);
        LinearLayout email_layout = (LinearLayout) view.findViewById(R.id.login_email_layout);

        mylive_layout.setOnClickListener(handler);
        focus_layout.setOnClickListener(handler);
        logout_live_layout.setOnClickListener(handler);
        vcode_layout.setOnClickListener(handler);
        bindWx_layout.setOnClickListener(handler);
        email_layout.setOnClickListener(handler);
    }


    private View.OnClickListener handler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mylive_layout:
                    Intent intent = new Intent(getActivity(), EditInfoActivity.class);
                    startActivity(intent);
                    break;
                case R.id.login_email_layout:
                    // Does nothing once an email is stored.
                    if (!sp.contains("email")) {
                        startActivity(new Intent(getActivity(), BindEmailActivity.class));
                    }
                    break;
                case R.id.bind_wx_layout:
                    // Does nothing once a wxname is stored. Otherwise it only sends the auth
                    // request, and no result is read here.
                    if (!sp.contains("wxname")) {
                        final SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "junzhi_login_bind";
                        api.sendReq(req);
                    }
                    break;
                case R.id.focus_lives_layout:
                    startActivity(new Intent(getActivity(), PurchActivity.class));
                    break;
                case R.id.vcode_layout:
                    // Any failure of the lookup is swallowed, so the tap then shows nothing.
                    try {
                        PackageInfo pi = getContext().getPackageManager()
                                .getPackageInfo(getContext().getPackageName(), 0);
                        Toast.makeText(getContext(), pi.versionName, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {}

                    break;
                case R.id.logout_live_layout:
                    // Clearing the whole file removes uid, token, email, username and wxname
                    // together before the login screen opens.
                    sp = getActivity().getSharedPreferences("jz", Context.MODE_PRIVATE);
                    sp.edit().clear().commit();
                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                    getActivity().finish();
                    startActivity(intent1);
                    Toast.makeText(getContext(), "退出登录", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // init registers six rows and all six are matched above, so only another view
                    // sharing this listener could reach here.
                    Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private RequestCreateBaiduStreamListener mStreamUrlListener = new RequestCreateBaiduStreamListener() {
        @Override
        public void onSuccess(String streamPath) {
            Intent intent = new Intent(getActivity(), RecorderActivity.class);
            intent.putExtra("PATH", streamPath);
            startActivity(intent);
        }

        @Override
        public void onError() {
            Log.i("TEST", "onErrorResponse: requestStreamPath fail");
        }
    };
}
