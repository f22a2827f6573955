/*
 * Decides at start-up whether to show the login form, and saves the account the server returns.
 * onCreate reads the private "jz" preferences before any layout is inflated. The click listener
 * checks the two fields, sends a form POST through a Volley queue, and handles the JSON reply on
 * the main thread. The keys written here, uid and token above all, are the ones NetworkRequestImpl
 * reads back to sign its own requests, so the key names must stay the same in both places.
 */
package com.example.meng.videolive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.example.meng.videolive.ui.MainActivity;
import com.example.meng.videolive.ui.RegisterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher. A stored uid skips straight to MainActivity; otherwise email and password are
 * posted to /auth/login and the answer's account is kept in the "jz" preferences.
 */
public class LoginActivity extends AppCompatActivity {
    private RequestQueue requestQueue;
    private EditText mEmailView;
    private EditText mPwdView;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Having a "uid" key is the only login test. A uid of any value, even an empty one, skips
        // the form.
        sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
        if (sp.contains("uid")) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            // finish() takes the login screen off the back stack, so Back from MainActivity does
            // not return here. The return is needed because the views below were never inflated,
            // and findViewById would give null.
            finish();
            return;
        }
        setContentView(R.layout.login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("登录");
        }
        // The queue is built from the application context, so it does not hold on to this
        // activity.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        mEmailView = (EditText) findViewById(R.id.login_email_edit);
        mPwdView = (EditText) findViewById(R.id.login_pwd);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(loginListener);
        Button registerBtn = (Button) findViewById(R.id.login_register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    /**
     * This field is set before onCreate runs, but it only reads mEmailView and mPwdView when
     * clicked, by which time they are assigned.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is copied into final locals at click time so getParams below can read it
            // when Volley builds the request body.
            final String email = mEmailView.getText().toString();
            final String pwd = mPwdView.getText().toString();
            // Only the first empty field gets an error. If both are empty, only email is marked
            // and focused, and nothing is sent.
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.email_must_not_empty));
                mEmailView.requestFocus();
            } else if (TextUtils.isEmpty(pwd)) {
                mPwdView.setError(getString(R.string.password_must_not_empty));
                mPwdView.requestFocus();
            } else {
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        "https://www.server.example/auth/login",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // A server-side failure comes back as a JSON object with
                                    // errmsg. Its text is shown as it is, nothing is saved, and
                                    // the user stays on the form.
                                    if (jo.has("errmsg")) {
                                        Toast.makeText(getApplicationContext(), jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // All the puts go into one editor and are written only by
                                    // commit. If any getString below throws because a key is
                                    // missing, the catch runs before commit, so a partial answer
                                    // stores nothing.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("uid", jo.getString("uid"));
                                    // The server's atoken is stored under "token".
                                    // NetworkRequestImpl reads "token" and sends it back as the
                                    // atoken parameter.
                                    editor.putString("token", jo.getString("atoken"));
                                    editor.putString("username", jo.getString("username"));
                                    editor.putString("grades", jo.getString("grades"));
                                    editor.putString("class_name", jo.getString("class_name"));
                                    editor.putString("email", jo.getString("email"));
                                    // wxname is optional: when the answer has no wxname, that key
                                    // is simply not written.
                                    if (jo.has("wxname")) {
                                        editor.putString("wxname", jo.getString("wxname"));
                                    }
                                    // commit writes synchronously, so the uid is already stored
                                    // when MainActivity starts and reads the preferences.
                                    editor.commit();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    finish();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                                    Log.e("JECEPT", e.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", error.getMessage(), error);
                        Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams when it builds the request, and sends the map as
                        // a form-encoded POST body.
                        Map<String, String> map = new HashMap<>();
                        map.put("email", email);
                        map.put("pwd", pwd);
                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }
    };
}
