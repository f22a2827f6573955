/*
 * Receives WeChat's answer to a sign-in request and routes it by the request's state. For a bind
 * request, the code goes out as a local broadcast and the screen closes at once. For an app login
 * with a usable code, the code is posted to the server; a good reply is stored in the "jz"
 * preferences and opens UserInfoActivity. The screen stays open until the server answers, and each
 * outcome ends in finish().
 */
package com.example.meng.videolive.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.ui.UserInfoActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WeChat's answer to a SendAuth request arrives here. "junzhi_login_bind" (UserFragment) hands the
 * code on as the local broadcast "wx_login"; "app_login" (RegisterActivity) logs in with it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with no app id and used only to hand the launching intent to this
     * handler.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        // The SDK parses the launching intent and calls back into onReq or onResp with the decoded
        // request or answer.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only sign-in answers are handled; any other answer closes the screen with no effect.
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        // A refused or cancelled request carries no usable code.
        final String code = (resp.errCode == 0 && authResp.code != null) ? authResp.code : "";
        // The bind path broadcasts even an empty code, so the listener learns of a refusal and can
        // report it itself.
        if ("junzhi_login_bind".equals(authResp.state)) {
            Intent intent = new Intent("wx_login");
            intent.putExtra("code", code);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finish();
        } else if ("app_login".equals(authResp.state) && code.length() > 0) {
            wxLogin(code);
        } else {
            finish();
        }
    }

    /**
     * Posts the code as form field "wxcode". On a reply without "errmsg", it saves uid, token
     * (read from "atoken") and wxname, then opens UserInfoActivity.
     */
    private void wxLogin(final String code) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.server.example/auth/wx_login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // A reply carrying "errmsg" is shown as a toast and nothing is saved.
                            if (jo.has("errmsg")) {
                                Toast.makeText(getApplicationContext(), jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            } else {
                                SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("uid", jo.getString("uid"));
                                editor.putString("token", jo.getString("atoken"));
                                editor.putString("wxname", jo.getString("wxname"));
                                // Edits are written only here, so a missing key throws before
                                // commit and leaves the preferences unchanged.
                                editor.commit();
                                startActivity(new Intent(WXEntryActivity.this, UserInfoActivity.class));
                            }
                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(), error);
                Toast.makeText(getApplicationContext(), "微信登录失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                Map<String, String> map = new HashMap<>();
                map.put("wxcode", code);
                return map;
            }
        };
        Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
    }
}
