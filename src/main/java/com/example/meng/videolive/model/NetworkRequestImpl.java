/*
 * Makes the app's server calls over one Volley queue built from the given context. getSubChannel
 * and getBaiduStreamUrl read uid and token from the "jz" preferences that LoginActivity fills,
 * post them as form fields, parse the JSON reply, and report through the listener on Volley's
 * main-thread delivery. getUpTokenInfo instead blocks on a RequestFuture and returns the parsed
 * object. When no login is stored, requests still go out, with uid "0" and atoken "default".
 */
package com.example.meng.videolive.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.bean.RoomInfo;
import com.example.meng.videolive.listener.NetworkRequest;
import com.example.meng.videolive.listener.RequestStreamUrlListener;
import com.example.meng.videolive.listener.RequestSubChannelListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkRequestImpl implements NetworkRequest {
    private static final String TAG = "NETWORK_REQUEST";
    private Context mContext;
    private RequestQueue requestQueue;

    public NetworkRequestImpl(Context context) {
        mContext = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void getSubChannel(String url, final RequestSubChannelListener listener) {
        // The preferences are read on each call rather than in the constructor, so a login that
        // happens after this object was made is still used.
        SharedPreferences sp = mContext.getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<RoomInfo> roomInfos;
                        try {
                            // An answer without data (e.g. {"errmsg"}) throws here.
                            JSONArray data = new JSONObject(response).getJSONArray("data");
                            // Gson maps each element's keys onto RoomInfo fields by name. Keys
                            // with no matching field are ignored.
                            roomInfos = new Gson().fromJson(data.toString(), new TypeToken<List<RoomInfo>>(){}.getType());
                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                            // The return stops onSuccess from also running, so the listener gets a
                            // single call for this reply.
                            listener.onError();
                            return;
                        }
                        // onSuccess sits outside the try, so an exception thrown by the listener's
                        // own code is not caught here and turned into an onError call.
                        listener.onSuccess(roomInfos);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends both network failures and non-2xx status codes here.
                Log.e("ERROR", error.getMessage(), error);
                listener.onError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public void getBaiduStreamUrl(final int id, String sessionId, final int rid, final int cfId, final String sname,
                                  final int online, final String ssid, final int position,
                                  final RequestStreamUrlListener listener) {
        SharedPreferences sp = mContext.getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.videolive-service.example/session/mobile_stream",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // These are declared outside the try so that values parsed inside it can
                        // be passed on after it. If any of the four keys is missing, the listener
                        // gets onError and none of the values.
                        int status;
                        String url;
                        int price;
                        String expire;
                        try {
                            JSONObject json = new JSONObject(response);
                            status = json.getInt("status");
                            url = json.getString("url");
                            price = json.getInt("price");
                            expire = json.getString("expire");
                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                            listener.onError();
                            return;
                        }
                        // Only rid and ssid are sent to the server. id, cfId, sname, online, ssid
                        // and position are handed back unchanged so the caller can tie the reply
                        // to the row that asked for it.
                        listener.onSuccess(id, status, url, price, expire, cfId, sname, online, ssid, position);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(), error);
                listener.onError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                // An empty-string concatenation turns the int into decimal text: 42 becomes "42".
                map.put("rid", rid + "");
                map.put("ssid", ssid);
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public JSONObject getUpTokenInfo(final String uid, final String atoken) {
        // Volley answers on the main thread, so this waits on a worker thread only.
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the response listener and the error listener. future.get()
        // therefore returns the body on success, and throws with the VolleyError as its cause on
        // failure.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.videolive-service.example/session/get_uptoken", future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                return map;
            }
        };
        requestQueue.add(stringRequest);
        try {
            // get() without a timeout waits until Volley answers or fails, so the calling thread
            // is held up for that whole time.
            return new JSONObject(future.get());
        } catch (Exception e) {
            Log.e(TAG, "getUpTokenInfo: " + e);
            return new JSONObject();
        }
    }
}
