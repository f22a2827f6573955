/*
 * Shows the list of track records that the server returns for the uid and token saved in the "jz"
 * preferences. onCreate calls getList, which posts those two values to the mlist endpoint through
 * a Volley queue that is created once and then reused. The reply is parsed with Gson into a
 * GsonAllTracksList and passed to trackListener. On success the listener stores it in allTracks,
 * builds the rows with getTrackData and binds a TrackAdapter; tapping a row opens
 * EditTrackActivity with that record's fields as extras. A local "refTrack" broadcast runs getList
 * again, and the menu item opens AddTrackActivity.
 */
package com.example.meng.videolive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.adapter.TrackAdapter;
import com.example.meng.videolive.bean.GsonAllTracksList;
import com.example.meng.videolive.listener.RequestAllTracksListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllTrackActivity extends AppCompatActivity {
    private static final String TAG = "EVALUATION_ACTIVITY";
    private ListView lv;
    private RequestQueue requestQueue;
    /**
     * Latest parsed server reply; it stays null until the first success, and both getTrackData and
     * the row click listener read it.
     */
    private GsonAllTracksList allTracks;
    private MenuItem addTrack;

    /**
     * Created and registered in onCreate, unregistered in onDestroy; both fields are only valid
     * between those two calls.
     */
    BroadcastReceiver trackChangeReceiver = null;
    LocalBroadcastManager broadcastManager = null;

    /**
     * Callback that getList reports to; Volley delivers responses on the main thread, so the
     * listener can touch views directly.
     */
    private RequestAllTracksListener trackListener = new RequestAllTracksListener() {
        @Override
        public void onSuccess(GsonAllTracksList tracksList) {
            // Assigned before getTrackData runs so the new adapter is built from this reply; each
            // refresh replaces the whole adapter.
            allTracks = tracksList;

            // The key array pairs by position with the view ids: "test_time" goes to track_time,
            // "track_total" to track_total and "track_comment" to track_comment, and the keys must
            // match those put in getTrackData.
            TrackAdapter adapter = new TrackAdapter(AllTrackActivity.this,
                    getTrackData(),
                    R.layout.track_item,
                    new String[]{"test_time", "track_total", "track_comment"},
                    new int[]{R.id.track_time, R.id.track_total, R.id.track_comment});

            lv = (ListView) findViewById(R.id.all_tracks);

            lv.setAdapter(adapter);

            // The listener reads allTracks at click time, not when it is set, so after a refresh
            // it sees the newer list.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(AllTrackActivity.this, EditTrackActivity.class);
                    // The clicked position i is used directly as the index into
                    // allTracks.getTracks() for every extra below.
                    intent.putExtra("id", allTracks.getTracks().get(i).getId());
                    intent.putExtra("yuwen", allTracks.getTracks().get(i).getYuwen());
                    intent.putExtra("shuxue", allTracks.getTracks().get(i).getShuxue());
                    intent.putExtra("yingyu", allTracks.getTracks().get(i).getYingyu());
                    intent.putExtra("eyu", allTracks.getTracks().get(i).getEyu());
                    intent.putExtra("wuli", allTracks.getTracks().get(i).getWuli());
                    intent.putExtra("huaxue", allTracks.getTracks().get(i).getHuaxue());
                    intent.putExtra("shengwu", allTracks.getTracks().get(i).getShengwu());
                    intent.putExtra("lishi", allTracks.getTracks().get(i).getLishi());
                    intent.putExtra("dili", allTracks.getTracks().get(i).getDili());
                    intent.putExtra("zhengzhi", allTracks.getTracks().get(i).getZhengzhi());
                    intent.putExtra("total", allTracks.getTracks().get(i).getTotal());
                    intent.putExtra("test_time", allTracks.getTracks().get(i).getTest_time());
                    intent.putExtra("comment", allTracks.getTracks().get(i).getComment());

                    startActivity(intent);
                }
            });


        }

        @Override
        public void onError() {
            // Reached both on network errors and on exceptions thrown while parsing or while
            // running onSuccess.
            Toast.makeText(getApplicationContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.track_list);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("成绩列表");
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // The first fetch starts here; later fetches come only from the broadcast receiver.
        getList(trackListener);


        broadcastManager = LocalBroadcastManager.getInstance(this);
        trackChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleTrackChange(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Senders must broadcast exactly this action through LocalBroadcastManager, not the global
        // broadcast system.
        intentFilter.addAction("refTrack");
        broadcastManager.registerReceiver(trackChangeReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the receiver does not outlive the activity.
        broadcastManager.unregisterReceiver(trackChangeReceiver);
        // The queue exists by now because the getList call in onCreate creates it.
        requestQueue.stop();
    }

    /**
     * The intent's contents are ignored; any "refTrack" broadcast triggers a full refetch of the
     * list.
     */
    private void handleTrackChange(Context context, Intent intent) {
        getList(trackListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_track_menu, menu);
        addTrack = menu.findItem(R.id.action_add_track);
        addTrack.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                Intent intent = new Intent(AllTrackActivity.this, AddTrackActivity.class);

                startActivity(intent);

                // Returning false leaves the click unconsumed, so the normal menu item handling
                // can still run after the activity starts.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);


    }

    /**
     * Turns each track into a map of display strings with a label prefix. For example, a total of
     * 520 becomes "总分：520". When allTracks is null it returns an empty list.
     */
    private List<Map<String, Object>> getTrackData() {
        List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();

        if (allTracks != null) {
            for (int i = 0; i < allTracks.getTracks().size(); i++) {
                GsonAllTracksList.TrackInfo track = allTracks.getTracks().get(i);

                // A track whose getters throw is logged and left out of the returned list.
                try {
                    Map<String, Object> mmap = new HashMap<String, Object>();
                    mmap.put("test_time", "时间：" + track.getTest_time());
                    mmap.put("track_total", "总分：" + track.getTotal());
                    mmap.put("track_comment", "备注：" + track.getComment());
                    temp.add(mmap);
                } catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }

            }
        }
        return temp;
    }


    private void getList(final RequestAllTracksListener rlistener) {
        // Created lazily on the first call and reused for every refresh.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
        // If nothing has been stored yet, the defaults "0" and "default" are sent as uid and
        // token.
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");



        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.server.example/track/mlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            Gson gson = new Gson();
                            // Malformed JSON makes Gson throw, which lands in the catch below and
                            // reports onError.
                            GsonAllTracksList tracksList = gson.fromJson(response, GsonAllTracksList.class);

                            // Exceptions thrown inside onSuccess are also caught below and turned
                            // into onError.
                            rlistener.onSuccess(tracksList);

                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                            rlistener.onError();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(), error);
                rlistener.onError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body and sends these pairs
                // form-encoded.
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                return map;
            }
        };
        requestQueue.add(stringRequest);

    }


}
