/*
 * Binds an email and password to the account identified by the uid and token saved in the "jz"
 * preferences. On a button click both fields must be non-empty, and then a POST carries email,
 * pwd, uid and token. A JSON reply holding atoken and email is saved back into the preferences, a
 * local "bind_email" broadcast is sent and the screen closes. A failed request or an unreadable
 * reply only shows a toast and leaves the screen open.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.listener.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindEmailActivity  extends Activity{

    /**
     * Static, but each onCreate replaces it with a new queue and onDestroy stops it.
     */
    public static RequestQueue requestQueue;
    private NetworkRequest mNetworkRequest;
    public String uid;
    public String atoken;
    private Button bindBtn;

    private EditText mEmailView;
    private EditText mPwdView;
    /**
     * sp and editor are assigned in onCreate, so the click handler and getParams depend on
     * onCreate having run first.
     */
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor = null;

    private View.OnClickListener bindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = mEmailView.getText().toString();
            final String pwd = mPwdView.getText().toString();

            // Email is checked before the password, so only the first empty field gets an error
            // and focus.
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError("请输入正确的用户名");
                mEmailView.requestFocus();
            } else if (TextUtils.isEmpty(pwd)) {
                mPwdView.setError("请输入正确的密码");
                mPwdView.requestFocus();
            } else {
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        "https://www.server.example/auth/merge_mobile_to_user",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {

                                    JSONObject jo = new JSONObject(response);


                                    // If atoken or email is missing, getString throws into the
                                    // catch before commit runs, and the failure toast appears.
                                    String atoken = jo.getString("atoken");
                                    editor.putString("token", atoken);
                                    editor.putString("email", jo.getString("email"));
                                    // commit writes synchronously, so the new token is stored
                                    // before the broadcast reaches any receiver that may read it.
                                    editor.commit();

                                    // Receivers elsewhere listen for this action to learn that the
                                    // binding succeeded.
                                    Intent intent = new Intent("bind_email");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();

                                    finish();
                                } catch (Exception e) {
                                    Log.e("TEST", "onResponse: roomInfo is null", e);
                                    Toast.makeText(getApplicationContext(), "绑定失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", error.getMessage(), error);
                        Toast.makeText(getApplicationContext(), "绑定失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("email", email);
                        map.put("pwd", pwd);
                        // uid and token are read from the preferences when the request is built,
                        // not when the activity starts.
                        map.put("uid", sp.getString("uid","0"));
                        map.put("atoken", sp.getString("token","default"));

                        return map;
                    }
                };

                requestQueue.add(stringRequest);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_email);

        // Each activity instance gets its own queue, which onDestroy stops.
        requestQueue = Volley.newRequestQueue(getApplicationContext());


        bindBtn = (Button)findViewById(R.id.bind_btn);

        bindBtn.setOnClickListener(bindListener);
        mEmailView = (EditText)findViewById(R.id.bind_email);
        mPwdView = (EditText)findViewById(R.id.bind_pwd);

        sp = getSharedPreferences("jz", Activity.MODE_PRIVATE);
        editor = sp.edit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
