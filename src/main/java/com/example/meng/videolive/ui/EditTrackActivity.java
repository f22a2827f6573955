/*
 * Shows one score record received through Intent extras and lets the user edit ten integer marks,
 * a comment and a test date, or delete the record. The *_mark, comment and track_time fields keep
 * the received values as a baseline. On save, each field is re-read and only the ones that differ
 * go into a POST to the edit endpoint, together with uid, atoken and tid. A confirmed delete posts
 * uid, atoken and tid to the delete endpoint. Either call, on a server result of "ok", finishes
 * the activity and sends a local "refTrack" broadcast.
 */
package com.example.meng.videolive.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance handles both the date button click and both menu items, and tells them apart by
 * view or item id.
 */
public class EditTrackActivity extends AppCompatActivity implements View.OnClickListener ,MenuItem.OnMenuItemClickListener{
    private MenuItem submitTrack;
    private MenuItem delTrack;
    private static final String TAG = "EDIT_TRACK_ACTIVITY";
    private RequestQueue requestQueue;
    private SharedPreferences sp;
    private Button trackTimeButton;
    /**
     * Test date from the "test_time" extra, used as the save baseline; it stays null when the
     * extra is absent.
     */
    private String track_time = "";
    private TextView total_text;

    /**
     * Marks from the intent, defaulting to 0; each is the baseline that the matching edited field
     * is compared against on save.
     */
    private int yw_mark = 0;
    private int sx_mark = 0;
    private int yy_mark = 0;
    private int ey_mark = 0;
    private int wl_mark = 0;
    private int hx_mark = 0;
    private int sw_mark = 0;
    private int ls_mark = 0;
    private int dl_mark = 0;
    private int zz_mark = 0;
    /**
     * Baseline comment; it is null when the "comment" extra is absent, and then any trimmed text
     * counts as a change on save.
     */
    private String comment = "";
    /**
     * Written by the date picker and again on save from the button text, so it always ends up
     * matching what the button shows.
     */
    private String new_track_time = "";

    /**
     * Parsed field values from the last save attempt; a field that fails to parse keeps its
     * earlier value and is left out of the request.
     */
    private int new_yw_mark ;
    private int new_sx_mark ;
    private int new_yy_mark ;
    private int new_ey_mark ;
    private int new_wl_mark;
    private int new_hx_mark;
    private int new_sw_mark;
    private int new_ls_mark;
    private int new_dl_mark;
    private int new_zz_mark;
    private String new_comment;
    /**
     * Record id from the "id" extra, defaulting to 0, sent as "tid" by both delete and edit.
     */
    private int tid;

    private EditText yw;
    private EditText sx;
    private EditText yy;
    private EditText ey;
    private EditText wl;
    private EditText hx;
    private EditText sw;
    private EditText ls;
    private EditText dl;
    private EditText zz;
    private EditText trackComment;

    /**
     * Today's date from getDate, used as the picker's starting position; month is zero-based, as
     * in Calendar.
     */
    private Calendar cal;
    private int year;
    private int month;
    private int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_track);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("成绩详情");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The "jz" preferences hold uid and token; both requests read them at send time, falling
        // back to "0" and "default".
        sp = getSharedPreferences("jz",Context.MODE_PRIVATE);
        // The queue is built on the application context and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(EditTrackActivity.this.getApplicationContext());
        trackTimeButton = (Button) findViewById(R.id.edit_track_time);
        trackTimeButton.setOnClickListener(this);
        trackComment = (EditText) findViewById(R.id.edit_track_comment);
        yw = (EditText) findViewById(R.id.edit_yuwen);
        sx = (EditText) findViewById(R.id.edit_shuxue);
        yy = (EditText) findViewById(R.id.edit_yingyu);
        ey = (EditText) findViewById(R.id.edit_eyu);
        wl = (EditText) findViewById(R.id.edit_wuli);
        hx = (EditText) findViewById(R.id.edit_huaxue);
        sw = (EditText) findViewById(R.id.edit_shengwu);
        ls = (EditText) findViewById(R.id.edit_lishi);
        dl = (EditText) findViewById(R.id.edit_dili);
        zz = (EditText) findViewById(R.id.edit_zhengzhi);
        // getIntExtra returns the given default for a missing key, so an absent extra yields 0
        // rather than an exception.
        try{
            tid = getIntent().getIntExtra("id",0);
        }catch (Exception e ){

        }

        try{
            yw_mark = getIntent().getIntExtra("yuwen",0);
            // Shown as plain digits so that an untouched field parses back to the same number and
            // compares equal on save.
            yw.setText(""+yw_mark);
        } catch(Exception e){}

        try{
            sx_mark = getIntent().getIntExtra("shuxue",0);
            sx.setText(""+sx_mark);
        } catch(Exception e){}

        try{
            yy_mark = getIntent().getIntExtra("yingyu",0);
            yy.setText(""+yy_mark);
        } catch(Exception e){}

        try{
            ey_mark = getIntent().getIntExtra("eyu",0);
            ey.setText(""+ey_mark);
        } catch(Exception e){}

        try{
            wl_mark = getIntent().getIntExtra("wuli",0);
            wl.setText(""+wl_mark);
        } catch(Exception e){}

        try{
            hx_mark = getIntent().getIntExtra("huaxue",0);
            hx.setText(""+hx_mark);
        } catch(Exception e){}

        try{
            sw_mark = getIntent().getIntExtra("shengwu",0);
            sw.setText(""+sw_mark);
        } catch(Exception e){}

        try{
            ls_mark = getIntent().getIntExtra("lishi",0);
            ls.setText(""+ls_mark);
        } catch(Exception e){}

        try{
            dl_mark = getIntent().getIntExtra("dili",0);
            dl.setText(""+dl_mark);
        } catch(Exception e){}

        try{
            zz_mark = getIntent().getIntExtra("zhengzhi",0);
            zz.setText(""+zz_mark);
        } catch(Exception e){}

        try{
            // The total is only displayed; editing marks does not recompute it.
            total_text = (TextView) findViewById(R.id.total_mark) ;
            int total = getIntent().getIntExtra("total",0);
            total_text.setText("(总分" + total + ")");
        } catch(Exception e){}

        try{
            track_time = getIntent().getStringExtra("test_time");
            // The button text, not track_time, is what save reads back as the chosen date.
            trackTimeButton.setText(track_time);
        } catch(Exception e){}

        try{
            comment = getIntent().getStringExtra("comment");
            trackComment.setText(comment);
            // Puts the cursor at the end; a null comment throws here after setText and is
            // swallowed.
            trackComment.setSelection(comment.length());
        } catch(Exception e){}
        // The picker opens at today, not at the record's stored date.
        getDate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_track_menu,menu);
        // Both items route to onMenuItemClick on this activity.
        submitTrack = menu.findItem(R.id.action_save_track);
        submitTrack.setOnMenuItemClickListener(this);
        delTrack = menu.findItem(R.id.action_del_track) ;
        delTrack.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Captures today's year, zero-based month and day for the date picker.
     */
    private void getDate() {
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch(menuItem.getItemId()){
            case R.id.action_del_track:
                // Nothing is sent until the user confirms; "取消" just closes the dialog.
                new AlertDialog.Builder(EditTrackActivity.this).setTitle("删除提醒").setMessage("确认删除吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Success requires JSON with "result" equal to "ok". A non-JSON body, a
                        // missing key or any other value shows the same failure toast.
                        StringRequest stringRequest1 = new StringRequest(Request.Method.POST, "https://www.trackapp.example/track/del", new Response.Listener<String>() {
                            public void onResponse(String s) {
                                try {
                                    JSONObject json = new JSONObject(s);
                                    String result = json.getString("result");
                                    if (result.equals("ok")) {
                                        Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                        // The activity finishes first, then the "refTrack"
                                        // broadcast reaches any local receiver registered for that
                                        // action.
                                        EditTrackActivity.this.finish();
                                        Intent intent = new Intent("refTrack");
                                        LocalBroadcastManager.getInstance(getApplicationContext())
                                                .sendBroadcast(intent);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                            protected Map<String, String> getParams() {
                                Map<String, String> map = new HashMap<>();

                                // Credentials are read when Volley builds the body, so the latest
                                // stored login is used.
                                map.put("uid",sp.getString("uid","0"));
                                map.put("atoken",sp.getString("token","default"));
                                map.put("tid",tid+"");
                                return map;
                            }
                        };
                        requestQueue.add(stringRequest1);

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
            case R.id.action_save_track:
                // Save is blocked only when the original time and the picked time are both empty.
                if (TextUtils.isEmpty(track_time) && TextUtils.isEmpty(new_track_time)) {
                    Toast.makeText(getApplicationContext(), "请选择正确时间",Toast.LENGTH_SHORT).show();
                } else {
                    // Trimmed so that added leading or trailing spaces alone do not count as a
                    // change.
                    new_comment = trackComment.getText().toString();
                    new_comment = new_comment.trim();
                    final Map<String,String> map = new HashMap<>();
                    // Set by any changed field; if it stays false no request is made.
                    boolean has_change = false;
                    try{
                        // An empty field, non-digits, or a value beyond int range throws
                        // NumberFormatException, which is caught so that subject is omitted.
                        // Example: original 90 and field "95" send yuwen=95; a field of "90" sends
                        // nothing.
                        new_yw_mark = Integer.parseInt(yw.getText().toString()) ;
                        if(new_yw_mark != yw_mark){
                            map.put("yuwen",new_yw_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_sx_mark = Integer.parseInt(sx.getText().toString()) ;
                        if(new_sx_mark != sx_mark){
                            map.put("shuxue",new_sx_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_yy_mark = Integer.parseInt(yy.getText().toString()) ;
                        if(new_yy_mark != yy_mark){
                            map.put("yingyu",new_yy_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_ey_mark = Integer.parseInt(ey.getText().toString()) ;
                        if(new_ey_mark != ey_mark){
                            map.put("eyu",new_ey_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_wl_mark = Integer.parseInt(wl.getText().toString()) ;
                        if(new_wl_mark != wl_mark){
                            map.put("wuli",new_wl_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_hx_mark = Integer.parseInt(hx.getText().toString()) ;
                        if(new_hx_mark != hx_mark){
                            map.put("huaxue",new_hx_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_sw_mark = Integer.parseInt(sw.getText().toString()) ;
                        if(new_sw_mark != sw_mark){
                            map.put("shengwu",new_sw_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }

                    try{
                        new_ls_mark = Integer.parseInt(ls.getText().toString()) ;
                        if(new_ls_mark != ls_mark){
                            map.put("lishi",new_ls_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }
                    try{
                        new_dl_mark = Integer.parseInt(dl.getText().toString()) ;
                        if(new_dl_mark != dl_mark){
                            map.put("dili",new_dl_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }
                    try{
                        new_zz_mark = Integer.parseInt(zz.getText().toString()) ;
                        if(new_zz_mark != zz_mark){
                            map.put("zhengzhi",new_zz_mark+"");
                            has_change = true ;
                        }
                    } catch(Exception e){
                    }
                    // A null baseline never equals the trimmed text, so the comment is then always
                    // sent.
                    if(!new_comment.equals(comment)){
                        map.put("comment",new_comment+"");
                        has_change = true;
                    }
                    // The button shows either the original date or the one last picked, so
                    // comparing its text detects a new date.
                    new_track_time = trackTimeButton.getText().toString();
                    if(!new_track_time.equals(track_time)){
                        map.put("test_time",new_track_time+"");
                        has_change = true;
                    }
                    // With no changes the success toast is shown and the activity closes without
                    // contacting the server or broadcasting.
                    if(!has_change){
                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                        EditTrackActivity.this.finish();
                    }else{
                        // The map carries only changed fields at this point; getParams adds the
                        // credentials and tid.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.trackapp.example/track/edit",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        // A body that is not JSON gives the generic failure toast
                                        // and returns early, so the later branches can rely on a
                                        // parsed object.
                                        JSONObject json = null  ;
                                        try {
                                            json = new JSONObject(s);
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                            return ;
                                        }
                                        try {
                                            String result = json.getString("result");
                                            if (result.equals("ok")) {
                                                Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                                EditTrackActivity.this.finish();
                                                Intent intent = new Intent("refTrack");
                                                LocalBroadcastManager.getInstance(getApplicationContext())
                                                        .sendBroadcast(intent);
                                            } else {
                                                // When result is not "ok", the server's errmsg is
                                                // shown; if errmsg is missing, getString throws and
                                                // the catch below is reached.
                                                Toast.makeText(getApplicationContext(),json.getString("errmsg"),Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            // Covers a missing "result" key by trying errmsg, and
                                            // falls back to the generic failure text if that key
                                            // is missing too.
                                            try {
                                                Toast.makeText(getApplicationContext(),json.getString("errmsg"),Toast.LENGTH_SHORT).show();
                                            } catch (Exception e2) {
                                                Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }){
                            // Writes into the captured map of changed fields; calling it again
                            // only overwrites the same three keys.
                            @Override
                            protected Map<String, String> getParams() {

                                map.put("uid",sp.getString("uid","0"));
                                map.put("atoken",sp.getString("token","default"));
                                map.put("tid",tid+"");
                                return map;
                            }
                        };
                        requestQueue.add(stringRequest);
                    }
                }
                break;
        }
        // Returning false leaves the item open to any further default handling.
        return false;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.edit_track_time:
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month,
                                          int day) {
                        // Month is zero-based, so one is added, and only the month is zero-padded.
                        // Index 2 with day 5 gives "<year>-03-5"; index 10 with day 15 gives
                        // "<year>-11-15".
                        if((month + 1) < 10){
                            new_track_time = year + "-0" + (month+1) + "-" + day;
                        } else{
                            new_track_time = year + "-" + (month+1) + "-" + day;
                        }
                        // Save later reads this text, so the picked date takes effect only through
                        // the button.
                        trackTimeButton.setText(new_track_time);
                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(this,
                        DatePickerDialog.THEME_HOLO_LIGHT, listener, year, month,
                        day);
                // The upper bound is the current moment, so future dates cannot be chosen.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so that it is not kept running after the screen closes.
        requestQueue.stop();
    }
}
