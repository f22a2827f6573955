/*
 * Screen for adding an evaluation: the user picks a date no later than today, a grade level and a
 * session, types a comment, and submits through the action-bar menu. onCreate reads the stored uid
 * and token, starts a Volley queue, and fetches the user's school data, whose first school
 * supplies the grade names in the level spinner. The submit handler checks the date and the
 * trimmed comment, then posts them with the selected session and level. Its getParams reads the
 * spinners when Volley builds the body, so their positions must still line up with the lists that
 * filled them. On success the screen closes and broadcasts "refEval" locally.
 */
package com.example.meng.videolive.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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

public class AddEvaluationActivity extends AppCompatActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener{

    private static final String TAG = "ADD_EVALUATION_ACTIVITY";

    private Button evalTimeButton;
    private Spinner levelSpinner;
    private Spinner snameSpinner;
    private EditText evalComment;

    /**
     * Today's date, captured once in getDate and used as the date picker's starting selection;
     * month is 0-based as Calendar returns it.
     */
    private int year, month, day;
    private Calendar cal;
    /**
     * Chosen date as yyyy-MM-dd; it stays empty until a date is picked, and while empty it blocks
     * submission.
     */
    private String eval_time = "";
    /**
     * Grade names of the first school in the same order as its grades list, so a level spinner
     * position indexes both.
     */
    private List<String> grade_list = new ArrayList<>();
    /**
     * Trimmed comment stored at submit time and read afterwards by the request's getParams.
     */
    private String comment;

    private int level = 1;
    private int cf_id = 1;
    private String sname = "语文";

    private RequestQueue requestQueue;
    /**
     * Schools parsed from the latest school-data response; null until one arrives, so submit
     * checks it before reading a level.
     */
    private List<SchoolInfo> mSchoolInfos;
    /**
     * Preferences file "jz", the source of the uid and token sent with each request.
     */
    private SharedPreferences sp;

    private ArrayAdapter<String> gr_adapter, sess_adapter;
    private MenuItem submitEval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_eval);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("添加评价");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sp = getSharedPreferences("jz", MODE_PRIVATE);
        // One queue per activity, stopped again in onDestroy.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        evalTimeButton = (Button) findViewById(R.id.add_eval_time);
        evalTimeButton.setOnClickListener(this);

        levelSpinner = (Spinner) findViewById(R.id.add_eval_level);
        snameSpinner = (Spinner) findViewById(R.id.add_eval_sname);
        evalComment = (EditText) findViewById(R.id.add_eval_commnet);

        // The date is captured first for the picker; the school request is asynchronous, so the
        // level spinner stays empty until its response arrives, while the session spinner fills at
        // once from constants.
        getDate();
        getSchoolData();
        addSessionData();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_add_eval_menu, menu);
        // The listener is attached to the item itself, so onMenuItemClick handles the submit
        // action.
        submitEval = menu.findItem(R.id.action_submit_eval);
        submitEval.setOnMenuItemClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }


    private void getDate() {
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Fills the session spinner from Constants.session_list; on submit its selected position
     * indexes both session_list and pos_list.
     */
    private void addSessionData() {
        sess_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Constants.session_list);
        sess_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snameSpinner.setAdapter(sess_adapter);
        snameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Selection only keeps the spinner visible; the chosen item is read by position at
                // submit time.
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Posts uid and token and hands the body to handleClassDataResponse; a network error only
     * shows a toast, leaving mSchoolInfos null and the level spinner empty.
     */
    private void getSchoolData() {
        // Read once here as finals so the anonymous getParams can use them; the defaults "0" and
        // "default" apply when nothing is stored.
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.school-portal.example/session/my_school_data",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleClassDataResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("atoken", atoken);
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Parses the school list with Gson into SchoolInfo objects, then builds the level spinner from
     * the first school's grades. Any parse failure, including a response without data, is caught
     * and reported by a toast.
     */
    private void handleClassDataResponse(String response) {
        Gson gson = new Gson();

        // The list object is reused across responses rather than replaced.
        if (mSchoolInfos != null) {
            mSchoolInfos.clear();
        } else {
            mSchoolInfos = new ArrayList<>();
        }

        try {
            GsonSchoolInfos allSchoolData = gson.fromJson(response, GsonSchoolInfos.class);
            for (GsonSchoolInfos.Data gsonData : allSchoolData.getData()) {
                SchoolInfo schoolInfo = new SchoolInfo();
                schoolInfo.setSchoolId(gsonData.getId());
                schoolInfo.setSchoolName(gsonData.getName());
                schoolInfo.setDataGrades(gsonData.getGrades());

                mSchoolInfos.add(schoolInfo);
            }

            // Only index 0 is used: grades of other schools are ignored, matching the submit
            // handler, which reads levels from school 0 as well.
            for (int i = 0; i < mSchoolInfos.size(); i++) {
                if (i == 0) {
                    ArrayList<GradeInfo> grades = mSchoolInfos.get(0).getGrades();
                    for (int j = 0; j < grades.size(); j++) {
                        grade_list.add(grades.get(j).getGradeName());
                    }
                }
            }

            // Built after grade_list is filled; with no schools the adapter is empty and no level
            // can be selected.
            gr_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, grade_list);
            gr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelSpinner.setAdapter(gr_adapter);
            levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit_eval:
                // Validation runs date first, then the trimmed comment; either failure shows a
                // toast and sends nothing.
                if (TextUtils.isEmpty(eval_time)) {
                    Toast.makeText(getApplicationContext(), "请选择正确时间", Toast.LENGTH_SHORT).show();
                } else {
                    comment = evalComment.getText().toString();
                    // Trimming makes whitespace-only input count as empty.
                    comment = comment.trim();

                    if (TextUtils.isEmpty(comment)) {
                        Toast.makeText(getApplicationContext(), "请填写评论", Toast.LENGTH_SHORT).show();
                    } else {
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.school-portal.example/eval/add",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            // The reply must be JSON with a string "result"; only
                                            // exactly "ok" counts as success, and a missing key or
                                            // non-JSON body falls into the catch as a failure.
                                            JSONObject jo = new JSONObject(response);
                                            String result = jo.getString("result");
                                            if (result.equals("ok")) {
                                                Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
                                                // finish() only schedules closing, so the broadcast
                                                // below still runs; the "refEval" action lets a
                                                // local receiver in this app reload its evaluations.
                                                AddEvaluationActivity.this.finish();

                                                Intent intent = new Intent("refEval");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("uid", sp.getString("uid", "0"));
                                params.put("atoken", sp.getString("token", "default"));

                                // One position indexes both Constants lists, so they must stay
                                // parallel: position 2 sends pos_list entry 2 as cf_id and
                                // session_list entry 2 as sname.
                                int cf_pos = snameSpinner.getSelectedItemPosition();
                                int cf_id = Constants.pos_list.get(cf_pos);
                                params.put("cf_id", "" + cf_id);
                                params.put("sname", Constants.session_list.get(cf_pos));
                                params.put("class_time", eval_time);
                                params.put("comment", comment);

                                // school data may not have loaded if its request failed: the
                                // level is then left out, and the server refuses the evaluation
                                if (mSchoolInfos != null && mSchoolInfos.size() > 0) {

                                    // The level spinner was filled from school 0's grades in
                                    // order, so its position picks the matching GradeInfo; the
                                    // numeric level is sent, not the grade name.
                                    int lev_pos = levelSpinner.getSelectedItemPosition();
                                    int level = mSchoolInfos.get(0).getGrades().get(lev_pos).getLevel();
                                    params.put("level", "" + level);
                                }


                                return params;
                            }
                        };

                        requestQueue.add(stringRequest);
                    }
                }
            default:
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_eval_time:
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // DatePicker months are 0-based, so one is added; month and day are
                        // zero-padded, e.g. selectedMonth 8 and selectedDay 7 give the suffix
                        // "-09-07".
                        int n_month = selectedMonth + 1;
                        eval_time = selectedYear + "-" + (n_month < 10 ? "0" + n_month : n_month) + "-" + (selectedDay < 10 ? "0" + selectedDay : selectedDay);
                        evalTimeButton.setText(eval_time);
                    }
                };

                // Opens on the date captured in onCreate, not on the last date chosen.
                DatePickerDialog dpd = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, listener, year,
                        month, day);

                // Caps the picker at the current moment, so a future date cannot be chosen.
                dpd.getDatePicker().setMaxDate(new Date().getTime());
                dpd.show();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of the queue this activity created in onCreate.
        requestQueue.stop();
    }
}
