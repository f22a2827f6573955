/*
 * Lets the signed-in user choose a new grade and class and save it through a school API. onCreate
 * reads the stored uid and token from the "jz" preferences and posts them to fetch the user's
 * school data. handleClassDataResponse then fills the grade and class spinners from the first
 * school's grades. The edit button posts the chosen level and class id. On success it saves the
 * returned class and user names, sends a local "refu" broadcast and closes the activity. The
 * button's request reads mSchoolInfos and both spinners, so it relies on the fetch having already
 * filled them.
 */
package com.example.meng.videolive.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GradeInfo;
import com.example.meng.videolive.bean.GsonSchoolInfos;
import com.example.meng.videolive.bean.SchoolInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends AppCompatActivity {
    /**
     * One queue, created in onCreate, carries both the fetch and every edit request, and onDestroy
     * stops it.
     */
    private RequestQueue requestQueue;
    /**
     * grade_list and class_list are the live backing lists of the spinner adapters. class_list is
     * cleared and refilled each time a grade is selected.
     */
    private List<String> grade_list = new ArrayList<>();
    private List<String> class_list = new ArrayList<>();
    private List<String> school_list = new ArrayList<>();
    private Spinner grade_spinner;
    private ArrayAdapter<String> gr_adapter;
    private Spinner class_spinner;
    private ArrayAdapter<String> cl_adapter;
    private Button EditBtn;
    /**
     * Null until the first response arrives, then rebuilt in place; grade and class lookups only
     * ever read index 0.
     */
    private List<SchoolInfo> mSchoolInfos ;
    private TextView curClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_info);
        EditBtn = (Button) findViewById(R.id.edit_btn);
        curClass = (TextView)findViewById(R.id.cur_class);
        // The uid, token and class name come from this preferences file; a missing uid falls back
        // to "0" and a missing token to "default".
        final SharedPreferences sp  = getSharedPreferences("jz", Context.MODE_PRIVATE);
        // Shows the class saved at last login or edit, before any network data arrives.
        curClass.setText("当前班级："+sp.getString("class_name",""));
        final String uid = sp.getString("uid","0");
        final String atoken = sp.getString("token","default");
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The fetch sends uid and atoken as form parameters through getParams, and its reply goes
        // to handleClassDataResponse. It is queued only at the end of onCreate, after the button
        // listener is in place.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.school-api.example/session/my_school_data",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleClassDataResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR",error.getMessage(),error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                return map;
            }
        };
        EditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh request is built on every click. Its getParams runs when Volley builds
                // the body, so the spinner positions sent are the ones current when the request is
                // processed.
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        "https://www.school-api.example/session/edit_school_data",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // class_name and username are read before success is checked,
                                    // so a reply missing either key ends in the catch block and
                                    // shows the same failure toast as success != 1.
                                    String cname = jo.getString("class_name");
                                    String username = jo.getString("username");
                                    int succ = jo.getInt("success");
                                    if(succ==1){
                                        SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("class_name",cname);
                                        editor.putString("username",username);
                                        // commit writes synchronously, so the new class and user
                                        // name are stored before the "refu" broadcast goes out and
                                        // the activity finishes.
                                        editor.commit();
                                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent("refu");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        finish();
                                    }else{
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }catch (JSONException re){
                                    Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    Log.e("JECEPT",re.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR",error.getMessage(),error);
                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", uid);
                        map.put("atoken", atoken);
                        int lev_pos = grade_spinner.getSelectedItemPosition();
                        int cla_pos = class_spinner.getSelectedItemPosition();
                        // The level and class id are indexed by spinner position inside the first
                        // school's grades. For example, grades [{level 7, classes [1,2,3]}] with
                        // grade position 0 and class position 2 send level=7 and class_id=3.
                        int level = mSchoolInfos.get(0).getGrades().get(lev_pos).getLevel();
                        int class_id = mSchoolInfos.get(0).getGrades().get(lev_pos).getClasses().get(cla_pos);
                        map.put("level",level+"");
                        map.put("class_id",class_id+"");
                        return map;
                    }
                };

                requestQueue.add(stringRequest);
            }
        });
        requestQueue.add(stringRequest);
    }
    //获取班级列表
    private void handleClassDataResponse(String response) {
        Gson gson = new Gson();
        // Reusing the list keeps the same object, but clearing it drops any earlier schools before
        // new ones are added.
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
            // Every school name goes into school_list, but grade names come only from school 0,
            // and the initial class list only from that school's first grade.
            for(int i = 0;i < mSchoolInfos.size();i++){
                school_list.add(mSchoolInfos.get(i).getSchoolName());
                if(i == 0){
                    ArrayList<GradeInfo> grades = mSchoolInfos.get(0).getGrades();
                    for(int j = 0;j < grades.size();j++){
                        grade_list.add(grades.get(j).getGradeName());
                        if(j == 0){
                            ArrayList<Integer> classes = grades.get(0).getClasses();
                            for(int k = 0;k < classes.size();k++){
                                // Class numbers become labels with the "班" suffix, so classes
                                // [1,2] appear as "1班" and "2班"; the stored integers stay in
                                // GradeInfo for the request.
                                class_list.add(String.valueOf(classes.get(k)) + "班");
                            }
                        }
                    }
                }
            }
                // These spinners are only found and bound here, after a parsed response. Before
                // that, grade_spinner and class_spinner are still null.
                grade_spinner = (Spinner) findViewById(R.id.edit_grade);
                gr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,grade_list);
                gr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                grade_spinner.setAdapter(gr_adapter);
                class_spinner = (Spinner)findViewById(R.id.edit_class);
                cl_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,class_list);
                cl_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                class_spinner.setAdapter(cl_adapter);
                // The spinner also reports its initial selection, so this listener runs once for
                // grade 0 and rebuilds the class list it already holds.
                grade_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        class_list.clear();
                            ArrayList<GradeInfo> grades = mSchoolInfos.get(0).getGrades();
                            // Position i in the grade spinner matches index i in the first
                            // school's grades, because grade_list was built in that same order.
                            ArrayList<Integer> classes = grades.get(i).getClasses();
                            for(int k = 0;k < classes.size();k++){
                                class_list.add(String.valueOf(classes.get(k)) + "班");
                            }
                        // Setting a new adapter resets the class spinner to its first item, so a
                        // class position from the previous grade is not carried into the new one.
                        cl_adapter = new ArrayAdapter<String>(EditInfoActivity.this, android.R.layout.simple_spinner_dropdown_item,class_list);
                        class_spinner.setAdapter(cl_adapter);
                        adapterView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        } catch (Exception e) {
            // The same message is logged for any failure, including a reply whose data is missing.
            // If the failure comes before the spinners are bound, they stay empty.
            Log.e("EDIT CLASS", "handlerAllGradeDataResponse: allGradeData is null", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers when the activity goes away, so queued requests
        // are not processed afterwards.
        requestQueue.stop();
    }
}
