/*
 * Shows one existing evaluation passed in through the launching intent and lets the user change
 * its grade level, session, date and comment, or delete it, using Volley POST requests. onCreate
 * fills the views from intent extras and starts an asynchronous fetch of the user's school data.
 * The first school in that data supplies the grade names and level numbers for the level spinner.
 * Saving compares the edited values with the originals kept from the intent, skips the request
 * when nothing changed, and otherwise sends only the changed fields. A successful save or delete
 * finishes the screen and sends a local "refEval" broadcast.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.Constants;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GradeInfo;
import com.example.meng.videolive.bean.GsonSchoolInfos;
import com.example.meng.videolive.bean.SchoolInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the date button and as the menu-item listener for the save and
 * delete actions.
 */
public class EvaluationDetailActivity extends AppCompatActivity implements View.OnClickListener,MenuItem.OnMenuItemClickListener{
    private static final String TAG = "ADD_EVALUATION_ACTIVITY";
    private RequestQueue requestQueue;
    private SharedPreferences sp;
    private Button evalTimeButton;
    private Spinner levelSpinner, snameSpinner;
    private EditText evalComment;
    /**
     * Today's date from getDate, used only as the starting date of the picker; month is
     * zero-based, as Calendar returns it.
     */
    private int year,month,day;
    private ArrayAdapter<String> sess_adapter;
    private Calendar cal;
    private String comment;
    private MenuItem submitEditEval,delEval;
    /**
     * Id of the evaluation being edited, sent with both save and delete. It stays 0 when the
     * intent has no "evalId", or when reading the extras fails before that line is reached.
     */
    private int eid = 0;
    /**
     * level, eval_time and sname, together with comment, hold the values from the intent. Save
     * compares them with the new_ fields to decide what to send.
     */
    private int level = 0;
    private String eval_time = "";
    private String sname = "";

    /**
     * Values read from the form at save time; new_eval_time is also set as soon as a date is
     * picked.
     */
    private int new_level = 0;
    private String new_eval_time = "";
    private String new_sname = "";
    private String new_comment;

    /**
     * Filled by handleClassDataResponse. It stays null until the school data request succeeds, and
     * save refuses to proceed while it is null or empty.
     */
    private List<SchoolInfo> mSchoolInfos;
    /**
     * Grade names of the first school only, backing the level spinner. Their positions match that
     * school's grade list, so a selected position maps back to a level.
     */
    private List<String> grade_list = new ArrayList<>();
    private ArrayAdapter<String> gr_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_eval);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar !=null){
            actionBar.setTitle("评价详情");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The "uid" and "token" entries of this preferences file are sent as credentials with
        // every request.
        sp = this.getSharedPreferences("jz", Context.MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        evalTimeButton = (Button) findViewById(R.id.edit_eval_time);
        evalTimeButton.setOnClickListener(this);

        levelSpinner = (Spinner) findViewById(R.id.edit_eval_level);
        snameSpinner = (Spinner) findViewById(R.id.edit_eval_sname);
        evalComment = (EditText) this.findViewById(R.id.edit_eval_commnet);

        // Any exception here skips the rest of the block. Because eid is read after the comment, a
        // missing comment extra makes length throw and leaves eid at 0.
        try {
            comment = this.getIntent().getStringExtra("evalComment");
            evalComment.setText(comment);
            evalComment.setSelection(comment.length());
            eid = this.getIntent().getIntExtra("evalId",0);
        }catch (Exception e){

        }

        // getDate and addSessionData fill their views right away. getSchoolData only queues a
        // request, so the level spinner is filled later, when its response arrives.
        getDate();
        getSchoolData();
        addSessionData();

    }

    /**
     * Keeps references to the save and delete items and routes their clicks to onMenuItemClick.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_eval_menu,menu);
        submitEditEval = menu.findItem(R.id.action_save_eval);
        delEval = menu.findItem(R.id.action_del_eval);
        submitEditEval.setOnMenuItemClickListener(this);
        delEval.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    private void getDate() {
        //使用日历类Calendar
        cal = Calendar.getInstance();
        //获取年月日的单独数值
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);


        // The original date string is kept in eval_time for the change check on save. It is also
        // shown as the button text, and a picked date replaces only that text.
        try {
            eval_time = this.getIntent().getStringExtra("evalTime");
        }catch (Exception e){

        }

        evalTimeButton.setText(eval_time);

    }

    /**
     * Session choices come from the shared Constants.session_list. The same positions index
     * Constants.pos_list on save, so the two lists must stay aligned.
     */
    private void addSessionData() {
        sess_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Constants.session_list);
        sess_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snameSpinner.setAdapter(sess_adapter);

        try {
            sname = this.getIntent().getStringExtra("evalSname");
            // indexOf returns -1 when the intent's session name is not in the list.
            snameSpinner.setSelection(Constants.session_list.indexOf(sname));
        }catch (Exception e){

        }

        snameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Posts uid and atoken, sending the defaults "0" and "default" when the preferences lack them.
     * The response goes to handleClassDataResponse; on a network error only a toast is shown and
     * the level spinner stays empty.
     */
    private void getSchoolData() {
        final String uid = sp.getString("uid","0");
        final String atoken = sp.getString("token","default");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.app-server.example/session/my_school_data",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        // Volley delivers this callback on the main thread, so the handler can
                        // update views directly.
                        handleClassDataResponse(json);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        ){
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("uid",uid);
                params.put("atoken",atoken);
                return params;
            }
        };
        requestQueue.add(stringRequest);

    }

    /**
     * Parses the school data with Gson into mSchoolInfos, reusing the list if it already exists.
     * It then fills grade_list from the first school's grades and binds it to the level spinner.
     * Any parse error, including a null data array in the for-each, ends in a single failure toast
     * with the spinner left unset.
     */
    private void handleClassDataResponse(String json) {
        Gson gson = new Gson();
        if (mSchoolInfos!=null){
            mSchoolInfos.clear();
        }else {
            mSchoolInfos = new ArrayList<>();
        }
        try {
            GsonSchoolInfos gsonSchoolInfos = gson.fromJson(json, GsonSchoolInfos.class);
            for (GsonSchoolInfos.Data gsonData:gsonSchoolInfos.getData()){
                SchoolInfo schoolInfo = new SchoolInfo();
                schoolInfo.setSchoolId(gsonData.getId());
                schoolInfo.setSchoolName(gsonData.getName());
                schoolInfo.setDataGrades(gsonData.getGrades());
                mSchoolInfos.add(schoolInfo);
            }

            // The loop acts only at index 0, so grades of any other school are ignored. With no
            // schools, grade_list gets nothing.
            for (int i = 0;i<mSchoolInfos.size();i++){
                if (i==0) {
                    ArrayList<GradeInfo> gradeInfos = mSchoolInfos.get(0).getGrades();
                    for (int j = 0;j<gradeInfos.size();j++){
                        grade_list.add(gradeInfos.get(j).getGradeName());
                    }
                }
            }
            gr_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, grade_list);
            gr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelSpinner.setAdapter(gr_adapter);


            // The level is preselected as position level-1, taking levels to count up from 1 in
            // list order. For example, level 3 selects position 2, while 1, 0 or negative values
            // select position 0. The default 1 applies when "evalLevel" is absent.
            try {
                level = this.getIntent().getIntExtra("evalLevel",1);
                levelSpinner.setSelection(level > 1? level-1 : 0);
            }catch (Exception e){
                
            }

            levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"获取失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only the date button is handled. It opens a light-themed date picker that starts at today.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_eval_time:
                DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker reports a zero-based month, so 1 is added. Month and day
                        // below 10 get a leading zero: month index 2 and day 5 give "-03-05" after
                        // the year.
                        int new_month = (month + 1);
                        new_eval_time = year+"-"+(new_month<10? "0"+new_month : new_month)+"-"+(day<10? "0"+day : day);
                        evalTimeButton.setText(new_eval_time);
                    }
                };
                DatePickerDialog dialog=new DatePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,listener,
                        year,month,day);
                // setMaxDate takes epoch milliseconds; capping it at now keeps future dates from
                // being picked.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
                break;
        }
    }

    /**
     * Handles save and delete. Both talk to the server asynchronously and finish the activity only
     * from a success callback or an unchanged save.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_save_eval:
                // A date is required, either from the intent or from the picker, before the
                // comment is checked.
                if (TextUtils.isEmpty(eval_time) && TextUtils.isEmpty(new_eval_time)){
                    Toast.makeText(getApplicationContext(),"请选择正确时间", Toast.LENGTH_SHORT).show();
                    break;
                }
                new_comment = evalComment.getText().toString();
                new_comment = new_comment.trim();
                if (TextUtils.isEmpty(new_comment)){
                    Toast.makeText(getApplicationContext(),"请填写评论", Toast.LENGTH_SHORT).show();
                    break;
                }

                // the level comes from the school data, which may not have arrived
                if (mSchoolInfos == null || mSchoolInfos.size() == 0){
                    Toast.makeText(getApplicationContext(),"获取失败", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The spinner position indexes the first school's grades, which is why the school
                // data check comes first. The level number sent is taken from that GradeInfo, not
                // from the position itself.
                int lev_pos = levelSpinner.getSelectedItemPosition();
                new_level = mSchoolInfos.get(0).getGrades().get(lev_pos).getLevel();

                // One position indexes both Constants.pos_list, for the id sent as cf_id, and
                // Constants.session_list, for the name.
                final int cf_pos = snameSpinner.getSelectedItemPosition();
                final int cf_id = Constants.pos_list.get(cf_pos);
                new_sname = Constants.session_list.get(cf_pos);

                // Read back from the button, so this is the picked date if one was chosen and the
                // original text otherwise.
                new_eval_time = evalTimeButton.getText().toString();

                // When nothing changed, no request is sent; the screen just reports success and
                // closes.
                if (level == new_level && sname.equals(new_sname) && eval_time.equals(new_eval_time) && comment.equals(new_comment)){
                    Toast.makeText(getApplicationContext(),"修改成功", Toast.LENGTH_SHORT).show();
                    this.finish();
                    break;
                }


                // Besides uid, atoken and eid, only fields that differ from the intent values are
                // sent. A changed session sends both cf_id and sname, and the date goes as
                // class_time.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.app-server.example/eval/edit",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String result = jsonObject.getString("result");
                                    // Success means a JSON body whose "result" is "ok". Any other
                                    // value, or a body that cannot be parsed, shows the failure
                                    // toast and leaves the screen open.
                                    if (result.equals("ok")){
                                        Toast.makeText(getApplicationContext(),"修改成功", Toast.LENGTH_SHORT).show();
                                        EvaluationDetailActivity.this.finish();

                                        // A local broadcast with the action "refEval" reaches only
                                        // receivers registered in this app, letting them reload
                                        // after the edit.
                                        Intent intent = new Intent("refEval");
                                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
                                        manager.sendBroadcast(intent);

                                    }else {
                                        Toast.makeText(getApplicationContext(),"修改失败", Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(),"修改失败", Toast.LENGTH_SHORT).show();

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(),"修改失败", Toast.LENGTH_SHORT).show();
                    }
                }
                ){
                    @Override
                    protected Map<String,String> getParams(){
                        Map<String, String> params = new HashMap<>();
                        params.put("uid",sp.getString("uid","0"));
                        params.put("atoken",sp.getString("token","default"));
                        params.put("eid",""+eid);
                        // mSchoolInfos is non-empty here because save returned earlier otherwise.
                        // getParams runs later, when Volley builds the request body, and reads the
                        // fields as they are at that time.
                        if (mSchoolInfos.size()>0){
                            if (level != new_level){
                                params.put("level",""+new_level);
                            }
                            if (!sname.equals(new_sname)){
                                params.put("cf_id",""+cf_id);
                                params.put("sname",new_sname);
                            }
                            if (!eval_time.equals(new_eval_time)){
                                params.put("class_time",new_eval_time);
                            }
                            if (!comment.equals(new_comment)){
                                params.put("comment",new_comment);
                            }
                        }
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
                break;
            // Delete asks for confirmation first; only the positive button sends the request.
            case R.id.action_del_eval:

                new AlertDialog.Builder(this).setTitle("删除提醒")
                        .setMessage("确认删除吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            // Sends just uid, atoken and eid. On "ok" it finishes and broadcasts
                            // "refEval", the same way as a save.
                            public void onClick(DialogInterface dialog, int which) {
                                StringRequest stringRequest1 = new StringRequest(Request.Method.POST, "https://www.app-server.example/eval/del",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    String result = jsonObject.getString("result");
                                                    if (result.equals("ok")){
                                                        Toast.makeText(getApplicationContext(),"删除成功", Toast.LENGTH_SHORT).show();
                                                        EvaluationDetailActivity.this.finish();

                                                        Intent intent = new Intent("refEval");
                                                        LocalBroadcastManager manager1 = LocalBroadcastManager.getInstance(getApplicationContext());
                                                        manager1.sendBroadcast(intent);
                                                    }else {
                                                        Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }catch (Exception e){
                                                    Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                ){
                                    @Override
                                    protected Map<String,String> getParams(){
                                        Map<String, String> params = new HashMap<>();
                                        params.put("uid",sp.getString("uid","0"));
                                        params.put("atoken",sp.getString("token","default"));
                                        params.put("eid",""+eid);
                                        return params;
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
        }
        // Returning false does not consume the click, so the activity's normal menu handling still
        // runs for the item.
        return false;
    }

    /**
     * Stopping the queue halts its dispatchers once the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
