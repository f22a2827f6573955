/*
 * Lets a logged-in user finish their profile by entering a name and a registration code, loading
 * the school data tied to that code, choosing a grade and class, and submitting. The check button
 * posts the code, and the reply is parsed with Gson into SchoolInfo objects. The first school's
 * grades and the first grade's classes fill two spinners, and picking another grade rebuilds the
 * class spinner. The submit button validates the form and posts the uid and token from the "jz"
 * preferences along with the chosen level and class id. On success it saves the returned names and
 * opens MainActivity, while logout wipes the preferences and goes back to LoginActivity.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.LoginActivity;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GradeInfo;
import com.example.meng.videolive.bean.GsonSchoolInfos;
import com.example.meng.videolive.bean.SchoolInfo;
import com.example.meng.videolive.listener.NetworkRequest;
import com.example.meng.videolive.listener.RequestSchoolDataListener;
import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoActivity extends Activity {
    /**
     * Static, so each new instance of the activity replaces it in onCreate; both click listeners
     * send their requests through it, and onDestroy stops it.
     */
    public static RequestQueue requestQueue;
    public String uid;
    public String atoken;
    private EditText mName;
    private EditText mRegiCodeView;
    private NetworkRequest mNetworkRequest;
    private PtrClassicFrameLayout mptrClassicFrameLayout;
    private Button checkRegiBtn;

    private Button regi_btn = null;
    private Button  logout_btn = null;
    private Spinner grade_spinner;
    private  Spinner class_spinner;
    private ArrayAdapter<String> gr_adapter;
    private ArrayAdapter<String> cl_adapter;
    /**
     * These three lists back the spinners and are refilled by handlerSchoolDataResponse.
     * school_list is not shown in any spinner, but attemptVolleyRegister checks its size along
     * with the other two.
     */
    private List<String> school_list = new ArrayList<String>();
    private List<String> grade_list = new ArrayList<String>();
    private List<String> class_list = new ArrayList<String>();
    /**
     * The "jz" preferences file holds the uid and token read when submitting; a successful submit
     * adds username, grades and class_name.
     */
    private SharedPreferences sp=null;
    /**
     * Stays null until the first school-data response arrives. Only index 0 is ever read when
     * filling the spinners or building the submit parameters.
     */
    private List<SchoolInfo> mSchoolInfos;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        regi_btn = (Button) findViewById(R.id.user_info_btn);
        regi_btn.setOnClickListener(listener);
        logout_btn = (Button) findViewById(R.id.user_info_logout_btn);

        // Must be assigned before any click can reach the logout listener or the submit request's
        // getParams, since both read it.
        sp = getSharedPreferences("jz",MODE_PRIVATE);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Removes every key, including uid and token, and commit writes synchronously
                // before the activity finishes and the login screen starts.
                sp.edit().clear( ).commit( );
                finish();
                startActivity(new Intent(UserInfoActivity.this,LoginActivity.class));
                Toast.makeText(getApplicationContext(), "退出登录", Toast.LENGTH_SHORT).show();
            }
        });
        // Built on the application context rather than the activity.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        checkRegiBtn = (Button) findViewById(R.id.check_regi_code);
        checkRegiBtn.setOnClickListener(checkListener);

        mName = (EditText) findViewById(R.id.username);
        mRegiCodeView = (EditText) findViewById(R.id.regi_code);

    }
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            String regiCode = mRegiCodeView.getText().toString();
            // An empty code only marks the field and sends no request, so the spinners keep
            // whatever they held before.
            if (TextUtils.isEmpty(regiCode)) {
                mRegiCodeView.setError("请输入正确的注册码");
                mRegiCodeView.requestFocus();
            } else {
                // Volley delivers the reply on the main thread, which lets
                // handlerSchoolDataResponse touch views directly. A network error only logs and
                // shows a toast, leaving the current lists untouched.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.server.example/session/regi_school_data",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                handlerSchoolDataResponse(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", error.getMessage(), error);
                        Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("rcode", mRegiCodeView.getText().toString());
                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }
    };

    private View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No request is built unless the name, the code and all three lists pass the checks.
            if (attemptVolleyRegister()) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.server.example/auth/edit_mobile_uinfo",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // Any reply without an "errmsg" key counts as success. If
                                    // "grades", "class_name" or "username" is missing, getString
                                    // throws, and the catch below shows the generic failure toast.
                                    if (!jo.has("errmsg")) {
                                        String gname = jo.getString("grades");
                                        String cname = jo.getString("class_name");
                                        // This local sp hides the field but opens the same "jz"
                                        // file.
                                        SharedPreferences sp = UserInfoActivity.this.getSharedPreferences("jz", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("username", jo.getString("username"));
                                        editor.putString("grades", gname);
                                        editor.putString("class_name", cname);
                                        editor.commit();
                                        Intent intent = new Intent(UserInfoActivity.this,MainActivity.class);
                                        Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        // Shows the server's own errmsg text to the user.
                                        String errmsg = "注册信息错误";
                                        if (jo.has("errmsg")) {
                                            errmsg = jo.getString("errmsg");
                                        }
                                        Toast.makeText(getApplicationContext(),errmsg,Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                                    Log.e("JECEPT",e.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", error.getMessage(), error);
                        Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        // When the user is not logged in, the defaults "0" and "default" are sent.
                        map.put("uid", sp.getString("uid","0"));
                        map.put("atoken", sp.getString("token","default"));
                        map.put("name", mName.getText().toString());
                        map.put("rcode", mRegiCodeView.getText().toString());
                        // With no school loaded, level and class_id are left out. Otherwise
                        // spinner positions index straight into the first school's data, because
                        // both spinners' lists were built in the same order. For example, grade
                        // position 1 and class position 2 send getGrades().get(1).getLevel() as
                        // level and getGrades().get(1).getClasses().get(2) as class_id.
                        if(mSchoolInfos.size()>0) {
                            int lev_pos=grade_spinner.getSelectedItemPosition();
                            int cla_pos=class_spinner.getSelectedItemPosition();

                            int level=mSchoolInfos.get(0).getGrades().get(lev_pos).getLevel();
                            int class_id=mSchoolInfos.get(0).getGrades().get(lev_pos).getClasses().get(cla_pos);
                            map.put("level",level + "");
                            map.put("class_id",class_id + "");
                        }
                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }
    };
    /**
     * Swaps the whole content of mSchoolInfos for the new list and ends the pull-to-refresh
     * animation; on error it only ends the animation.
     */
    private RequestSchoolDataListener mSchoolDataListener = new RequestSchoolDataListener() {



        @Override public void onSuccess(List<SchoolInfo> schoolInfos) {
            mSchoolInfos.clear();
            mSchoolInfos.addAll(schoolInfos);
            mptrClassicFrameLayout.refreshComplete();
        }

        @Override public void onError() {
            mptrClassicFrameLayout.refreshComplete();
        }
    };
    /**
     * Rebuilds the school, grade and class lists and both spinner adapters from a JSON reply. It
     * runs only from the check button's success callback.
     */
    private void handlerSchoolDataResponse(String response) {
        school_list.clear();
        grade_list.clear();
        class_list.clear();
        Gson gson = new Gson();
        // The existing list object is reused when there is one, so anything holding a reference to
        // it sees the new content.
        if (mSchoolInfos != null) {
            mSchoolInfos.clear();
        } else {
            mSchoolInfos = new ArrayList<>();
        }
        try{
            GsonSchoolInfos allSchoolData = gson.fromJson(response, GsonSchoolInfos.class);
            // Each data entry becomes one SchoolInfo carrying its id, name and grades.
            for (GsonSchoolInfos.Data gsonData : allSchoolData.getData()) {
                SchoolInfo schoolInfo = new SchoolInfo();
                schoolInfo.setSchoolId(gsonData.getId());
                schoolInfo.setSchoolName(gsonData.getName());
                schoolInfo.setDataGrades(gsonData.getGrades());
                mSchoolInfos.add(schoolInfo);
            }
            // Every school name is collected, but only school 0 adds grades, and only grade 0 adds
            // classes. Each class number gets the suffix "班", so class 3 appears as "3班".
            for (int i = 0; i < mSchoolInfos.size(); i++) {
                school_list.add(mSchoolInfos.get(i).getSchoolName());
                if (i==0) {
                    ArrayList<GradeInfo> grades = mSchoolInfos.get(0).getGrades();
                    for (int j = 0; j < grades.size(); j++) {
                        grade_list.add(grades.get(j).getGradeName());
                        if (j == 0) {
                            ArrayList<Integer> classes = grades.get(0).getClasses();
                            for (int k = 0; k < classes.size(); k++) {
                                class_list.add(String.valueOf(classes.get(k)) + "班");
                            }
                        }
                    }
                }
            }
            // The spinners are looked up and given fresh adapters on every response, which drops
            // any earlier selection.
            grade_spinner=(Spinner) findViewById(R.id.spinner_grade);
            gr_adapter = new ArrayAdapter<String>(UserInfoActivity.this,android.R.layout.simple_spinner_dropdown_item,grade_list);
            gr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            grade_spinner.setAdapter(gr_adapter);

            class_spinner=(Spinner) findViewById(R.id.spinner_class);
            cl_adapter = new ArrayAdapter<String>(UserInfoActivity.this,android.R.layout.simple_spinner_dropdown_item,class_list);
            cl_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            class_spinner.setAdapter(cl_adapter);
            // Choosing grade n refills class_list from the first school's grade n and attaches a
            // new adapter, so the class selection goes back to the first entry. The class
            // spinner's positions therefore always match getClasses() of the selected grade.
            grade_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    class_list.clear();
                    ArrayList<GradeInfo> grades = mSchoolInfos.get(0).getGrades();
                    ArrayList<Integer> classes = grades.get(position).getClasses();
                    for(int k = 0; k < classes.size(); k++) {
                        class_list.add(String.valueOf(classes.get(k)) + "班");
                    }
                    cl_adapter = new ArrayAdapter<String>(UserInfoActivity.this,android.R.layout.simple_spinner_dropdown_item,class_list);
                    class_spinner.setAdapter(cl_adapter);
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        } catch (Exception e) {
            // The lists were cleared at the start. If parsing fails before they are filled, they
            // stay empty, and attemptVolleyRegister then refuses to submit until a check succeeds.
            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
            Log.e("REGISTER", "handlerAllSchoolDataResponse: allSchoolData is null", e);
        }
    }
    /**
     * Returns true only when the name is not empty, the code is not empty, and all three lists
     * hold at least one entry. Because of the else-if, only the first failing field gets an error
     * and the focus.
     */
    private boolean attemptVolleyRegister() {
        // Reset errors.
        mName.setError(null);

        // Store values at the time of the register attempt.
        String name = mName.getText().toString();
        String regiCode = mRegiCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.name_empty));
            focusView = mName;
            cancel = true;
        }
        else if (TextUtils.isEmpty(regiCode) || school_list.size() == 0 || grade_list.size() == 0 || class_list.size() == 0) {
            focusView = mRegiCodeView;
            mRegiCodeView.setError("请输入正确的注册码");
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue this instance created in onCreate, so its dispatchers stop taking
        // further requests.
        requestQueue.stop();
    }
}
