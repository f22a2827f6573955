/*
 * Shows one room's details and its replay list. onCreate reads the room fields from the launching
 * intent, initUI fills the header views, and getRList posts a Volley request for replays.
 * replayListener receives the parsed GsonAllRecordingList, keeps it in allRecordings, builds rows
 * through getPbData and binds them to the list. Tapping the room logo opens
 * VideoViewPlayingActivity for the live stream, and tapping a replay row opens
 * VideoViewReplayActivity with that media's id and first playable url. The request queue created
 * in getRList is stopped in onDestroy.
 */
package com.example.meng.videolive.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.adapter.MySimpleAdapter;
import com.example.meng.videolive.bean.GsonAllRecordingList;
import com.example.meng.videolive.listener.RequestAllReplaysListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveDetailActivity extends AppCompatActivity {
    private String TAG = "LDETAIL";
    private String uriPath;
    /**
     * Logo per cfId: indexes 0 through 9 pick one of these ten drawables, and initUI falls back to
     * a default image for any other cfId.
     */
    private int[] roomLogos = new int[]{
            R.drawable.icon_jiazhanghui, R.drawable.icon_yuwen, R.drawable.icon_shuxue
            , R.drawable.icon_yingyu, R.drawable.icon_wuli, R.drawable.icon_huaxue
            , R.drawable.icon_shengwu, R.drawable.icon_lishi, R.drawable.icon_dili, R.drawable.icon_zhengzhi
    };
    private String ssid;
    private String sname;
    private ListView lv;
    private int roomId;
    private int cfId;
    private int price;
    private int online;
    private String price_desc;
    private String class_time;
    private String class_desc;
    private GsonAllRecordingList allRecordings;
    private List<Map<String, Object>> pbInfos;
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first so the action bar title can be set before the other extras are loaded.
        sname = getIntent().getStringExtra("SNAME");
        // 设置标题
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(sname);
            actionBar.setDisplayHomeAsUpEnabled(true);// 显示返回键
        }
        uriPath = getIntent().getStringExtra("PATH");
        // Integer extras default to 0 when absent, so a missing CFID selects the first logo and a
        // missing ONLINE shows 0 viewers.
        roomId = getIntent().getIntExtra("ROOM_ID", 0);
        cfId = getIntent().getIntExtra("CFID", 0);
        online = getIntent().getIntExtra("ONLINE",0);
        price = getIntent().getIntExtra("PRICE",0);
        price_desc = getIntent().getStringExtra("PRICEDESC");
        sname = getIntent().getStringExtra("SNAME");
        ssid = getIntent().getStringExtra("SSID");
        class_time = getIntent().getStringExtra("CLASSTIME");
        class_desc = getIntent().getStringExtra("CLASSDESC");
        // The layout must be set before initUI and the findViewById below look up views in it.
        setContentView(R.layout.live_detail);
        initUI();
        // lv must be assigned before getRList runs, since replayListener.onSuccess sets its
        // adapter when the response arrives.
        lv = (ListView)findViewById(R.id.rplview);

        getRList(replayListener);
    }

    private void initUI() {
        ImageView cur_live = (ImageView) findViewById(R.id.cur_live);
        //设置房间logo
        if(cfId <= 9 && cfId >= 0){
            cur_live.setImageResource(roomLogos[cfId]);
        }
        else {
            cur_live.setImageResource(R.mipmap.test_logo);
        }
        // 设置房间名
        TextView name = (TextView) findViewById(R.id.livename);
        name.setText(sname);
        // 设置直播正在观看人数
        TextView count = (TextView) findViewById(R.id.livecount);
        // For example, online 25 gives "25位观众".
        count.setText(online + "位观众");
        // 设置课程时间
        TextView detail_time = (TextView) findViewById(R.id.class_detail_time);
        // A null or empty time clears the view rather than leaving the layout's own text.
        if(class_time != null && class_time.length()>0)
            detail_time.setText(class_time);
        else {
            detail_time.setText("");
        }
        // 设置课程介绍
        TextView detail_desc = (TextView) findViewById(R.id.class_detail_desc);
        if(class_desc != null && class_desc.length()>0){
            detail_desc.setText(class_desc);
        }
        else {
            detail_desc.setText("暂无课程介绍");
        }
        // 设置课程价格
        TextView price_txt = (TextView) findViewById(R.id.class_detail_price);
        price_txt.setText(price_desc);

        // 点击直播图标监听事件
        cur_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the live stream path and room id from the launching intent; the
                // replay list plays no part here.
                Intent intent = new Intent(LiveDetailActivity.this, VideoViewPlayingActivity.class);
                intent.putExtra("PATH", uriPath);
                intent.putExtra("ROOM_ID",roomId);
                startActivity(intent);
            }
        });
    }
    /**
     * Posts uid, token and room id, then hands a parsed response to rlistener.onSuccess. Network
     * errors and parse failures call rlistener.onError, and the list stays empty.
     */
    private void getRList(final RequestAllReplaysListener rlistener) {

        // A new queue is made for each call; onDestroy stops it, after which queued requests are
        // not processed.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // This is the same preferences file LiveFragment reads; uid defaults to "0" and token to
        // "default" when nothing is stored.
        SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid","0");
        final String atoken = sp.getString("token","default");
        //联网获取回放列表
        String url = "https://www.videolive-service.example/session/mobile_rlist";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            Gson gson = new Gson();
                            // Gson maps the body onto GsonAllRecordingList; malformed JSON throws
                            // and is routed to onError below.
                            GsonAllRecordingList recordingList = gson.fromJson(response,GsonAllRecordingList.class);
                            rlistener.onSuccess(recordingList);
                        }
                        catch (Exception e){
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

            // Volley calls this when it builds the POST body, so rid is taken from roomId at send
            // time.
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                map.put("rid", roomId + "");

                return map;
            }
        };
        //添加到队列中，开始请求
        requestQueue.add(stringRequest);
    }
    /**
     * Builds the adapter rows from allRecordings. The keys must match the "from" array in
     * replayListener. An entry with missing or malformed fields throws inside the try and is
     * skipped, so the result can be shorter than getMedia().
     */
    private List<Map<String, Object>> getPbData(){

        List<Map<String, Object>> temp = new ArrayList<>();
        if (allRecordings != null) {
            // i indexes getMedia() directly and is stored in each row as "media", so clicks can
            // map back to the right entry.
            for (int i = 0; i < allRecordings.getMedia().size(); ++i) {
                GsonAllRecordingList.MediaInfo mi = allRecordings.getMedia().get(i);
                try {
                    Map<String, Object> mmap = new HashMap<String, Object>();
                    String title = mi.getAttributes().get("title");
                    // A null title throws here, and the catch skips the entry.
                    int len = title.length();
                    // A missing duration key unboxes null and throws, which also skips the entry.
                    int t = mi.getMeta().get("durationInSeconds");

                    if (len > 0 && t > 0) {
                        // Keeps the ten characters that end four before the end of the title, so a
                        // 20-character title yields characters 6 to 15. Titles shorter than 14
                        // characters throw and are skipped.
                        mmap.put("pbtitle", title.substring(len - 14, len - 4));
                        // 时长格式为 分:秒
                        String m = "00" + (t % 60);
                        // Seconds are zero-padded to two digits. With t = 125, m is "005" and its
                        // last two characters are "05", so the row shows 2:05. Minutes are not
                        // wrapped, so 3700 gives 61:40.
                        mmap.put("pbtime", (t / 60) + ":" + m.substring(m.length() - 2));
                        mmap.put("pbimg", R.mipmap.test_logo);
                        // The row's media index, since skipped entries shift the row positions.
                        mmap.put("media", i);
                        temp.add(mmap);
                    }
                } catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }
            }
        }
        return temp;
    }
    private RequestAllReplaysListener replayListener = new RequestAllReplaysListener() {
        @Override
        public void onSuccess(GsonAllRecordingList recordingList) {
            // Kept so that item clicks can look up media by the row's media index.
            allRecordings = recordingList;
            // The from keys and to ids pair up by position: pbimg, pbtitle and pbtime fill the
            // image, title and duration views of pb_info_item.
            MySimpleAdapter adapter = new MySimpleAdapter(LiveDetailActivity.this,getPbData(),R.layout.pb_info_item, new String[]{"pbimg","pbtitle","pbtime"},new int[]{R.id.pbimg,R.id.pbtitle,R.id.pbtime});
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                    // Reads the stored media index instead of using row, because skipped entries
                    // leave no rows and the positions no longer match getMedia().
                    int position = (Integer) ((Map<?, ?>) parent.getItemAtPosition(row)).get("media");
                    Intent intent = new Intent(LiveDetailActivity.this, VideoViewReplayActivity.class);
                    intent.putExtra("mediaId",allRecordings.getMedia().get(position).getMediaId());
                    // Only the first playable url of the entry is passed on.
                    intent.putExtra("PATH",allRecordings.getMedia().get(position).getPlayableUrlList().get(0).get("url"));
                    intent.putExtra("SSID", ssid);
                    intent.putExtra("ROOM_ID", roomId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onError() {
            // Shown for both network errors and parse failures from getRList.
            Toast.makeText(getApplicationContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestQueue is assigned during onCreate by getRList.
        requestQueue.stop();
    }
}
