/*
 * Registration screen. A registration code is checked against the server to load school, grade and
 * class choices into spinners. The register button starts a WeChat sign-in request through the
 * IWXAPI registered in onCreate. The check button POSTs the code, and handlerSchoolDataResponse
 * rebuilds mSchoolInfos and the three string lists and wires the spinners. The grade spinner's
 * listener then refills the class spinner from the first school's grades. attemptVolleyRegister
 * checks the form fields in a fixed order and flags the first one that fails. It also needs the
 * lists filled by an earlier successful code check.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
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
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GradeInfo;
import com.example.meng.videolive.bean.GsonSchoolInfos;
import com.example.meng.videolive.bean.SchoolInfo;
import com.example.meng.videolive.listener.NetworkRequest;
import com.example.meng.videolive.listener.RequestSchoolDataListener;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {
    public String  uid, atoken;
    /**
     * Static, so all instances share this one field. Each onCreate replaces it with a new queue,
     * and each onDestroy stops whichever queue is current.
     */
    public static RequestQueue requestQueue;

    private Button regi_btn = null;
    private IWXAPI api;
    private List<SchoolInfo> mSchoolInfos;
    private PtrClassicFrameLayout mptrClassicFrameLayout;

    private Spinner grade_spinner, class_spinner, school_spinner;
    private List<String> school_list = new ArrayList<>();
    private List<String> grade_list = new ArrayList<>();
    private List<String> class_list = new ArrayList<>();
    private ArrayAdapter<String> gr_adapter, cl_adapter;
    private Button checkRegiBtn;
    private EditText  mConfirmPasswordView, mName, mEmailView, mPasswordView, mRegiCodeView;
    private NetworkRequest mNetworkRequest;

    private Pattern pattern= Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);
        regi_btn = (Button) findViewById(R.id.regi_btn);
        regi_btn.setOnClickListener(listener);

        requestQueue = Volley.newRequestQueue(getApplicationContext());

        checkRegiBtn = (Button) findViewById(R.id.check_regi_code);
        checkRegiBtn.setOnClickListener(checkListener);

        mName = (EditText) findViewById(R.id.username);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.pwd1);
        mConfirmPasswordView = (EditText) findViewById(R.id.pwd2);

        mRegiCodeView = (EditText) findViewById(R.id.regi_code);

        api = WXAPIFactory.createWXAPI(this, null);
        // The app must be registered before the register button's sendReq is used.
        api.registerApp("YOUR_WECHAT_APP_ID");


    }
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String regiCode = mRegiCodeView.getText().toString();
            // Only an empty code is rejected here. Whether the code is valid is decided by the
            // server's reply.
            if (TextUtils.isEmpty(regiCode)){
                mRegiCodeView.setError("请输入正确的注册码");
                mRegiCodeView.requestFocus();
            }
            else {
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        "https://www.videolive.example/session/regi_school_data", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers the response on the main thread, so
                        // handlerSchoolDataResponse can change the spinners directly.
                        handlerSchoolDataResponse(response);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", error.getMessage(), error);
                        Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                    }
                }){
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String,String> map=new HashMap<>();
                        // Reads the field again when Volley builds the body, so this sends the
                        // text as it is at send time, not the regiCode checked above.
                        map.put("rcode", mRegiCodeView.getText().toString());
                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }

        }
    };
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SendAuth.Req req = new SendAuth.Req();
            //授权读取用户信息
            req.scope = "snsapi_userinfo";
            //自定义信息
            req.state = "app_login";
            //向微信发送请求
            api.sendReq(req);
        }
    };

    /**
     * Clears school_list, grade_list and class_list and rebuilds them from the response. Only the
     * first school's grades fill grade_list, and its first grade's classes class_list.
     */
    private void handlerSchoolDataResponse(String response){
        school_list.clear();
        grade_list.clear();
        class_list.clear();
        Gson gson = new Gson();
        // The existing list object is cleared and reused rather than replaced.
        if (mSchoolInfos != null){
            mSchoolInfos.clear();
        }else {
            mSchoolInfos = new ArrayList<>();
        }

        GsonSchoolInfos allSchoolData;
        try {
            allSchoolData = gson.fromJson(response, GsonSchoolInfos.class);
            // A null reply or a null data list throws here, and the catch below shows the failure
            // toast.
            for(GsonSchoolInfos.Data gsonData: allSchoolData.getData()){
                SchoolInfo schoolInfo = new SchoolInfo();
                schoolInfo.setSchoolId(gsonData.getId());
                schoolInfo.setSchoolName(gsonData.getName());
                schoolInfo.setDataGrades(gsonData.getGrades());
                mSchoolInfos.add(schoolInfo);
            }
            // Every school name goes into school_list, but only the first school fills grade_list,
            // and only its first grade fills class_list. For example, with schools A (grades G1
            // with classes 1 and 2, G2 with class 3) and B, school_list is [A, B], grade_list is
            // [G1, G2] and class_list is ["1班", "2班"].
            for(int i=0; i<mSchoolInfos.size(); i++){
                school_list.add(mSchoolInfos.get(i).getSchoolName());
                if (i == 0){
                    ArrayList<GradeInfo> grades =  mSchoolInfos.get(0).getGrades();
                    for (int j=0; j<grades.size(); j++){
                        grade_list.add(grades.get(j).getGradeName());
                        if (j == 0){
                            ArrayList<Integer> classes =  grades.get(0).getClasses();
                            for (int k = 0; k < classes.size(); k++){
                                class_list.add(String.valueOf(classes.get(k))+"班");
                            }
                        }
                    }
                }
            }
            grade_spinner = (Spinner) findViewById(R.id.spinner_grade);
            // The adapter wraps grade_list itself, so the spinner shows the list as it was just
            // rebuilt.
            gr_adapter = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, grade_list);
            gr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            grade_spinner.setAdapter(gr_adapter);
            class_spinner = (Spinner) findViewById(R.id.spinner_class);
            cl_adapter = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, class_list);
            cl_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            class_spinner.setAdapter(cl_adapter);
            grade_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    class_list.clear();
                    // Grades always come from the first school. position is an index into that
                    // school's grades, which matches grade_list because grade_list was built from
                    // the same list in the same order.
                    ArrayList<GradeInfo> grades =  mSchoolInfos.get(0).getGrades();

                    ArrayList<Integer> classes =  grades.get(position).getClasses();

                    for (int k = 0; k < classes.size(); k++){
                        class_list.add(String.valueOf(classes.get(k))+"班");
                    }
                    // class_list has just been cleared and refilled, so a new adapter is set to
                    // make the class spinner show the new classes.
                    cl_adapter = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, class_list);
                    class_spinner.setAdapter(cl_adapter);
                    parent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
            Log.e("REGISTER", "handlerAllSchoolDataResponse: allSchoolData is null" , e);
        }


    }
    private RequestSchoolDataListener mSchoolDataListener = new RequestSchoolDataListener() {
        @Override
        public void onSuccess(List<SchoolInfo> schoolInfos) {
            // Replaces the contents of the shared mSchoolInfos list in place, then ends the
            // pull-to-refresh in both outcomes.
            mSchoolInfos.clear();
            mSchoolInfos.addAll(schoolInfos);
            mptrClassicFrameLayout.refreshComplete();
        }

        @Override
        public void onError() {
            mptrClassicFrameLayout.refreshComplete();
        }
    };
    /**
     * Returns true only if every check passes. The checks form an else-if chain, so only the first
     * failing field gets an error and focus. For example, an empty name together with a bad email
     * flags only the name.
     */
    private boolean attemptVolleyRegister() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);
        mName.setError(null);

        // Store values at the time of the register attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String confirmPass = mConfirmPasswordView.getText().toString();
        String name = mName.getText().toString();
        String regiCode = mRegiCodeView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.name_empty));
            focusView = mName;
            cancel = true;
        }
        else if(TextUtils.isEmpty(email)){
            mEmailView.setError(getString(R.string.email_must_not_empty));
            focusView = mEmailView;
            cancel = true;
        }
        else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.password_must_not_empty));
            focusView = mPasswordView;
            cancel = true;
        }
        else if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        else if (TextUtils.isEmpty(confirmPass)) {
            mConfirmPasswordView.setError(getString(R.string.password_must_not_empty));
            focusView = mConfirmPasswordView;
            cancel = true;
        }
        else if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPass) && !(password.compareTo(confirmPass) == 0)) {
            mPasswordView.setError(getString(R.string.password_not_same));
            mConfirmPasswordView.setError(getString(R.string.password_not_same));
            focusView = mPasswordView;
            cancel = true;
        }

        else if (TextUtils.isEmpty(regiCode) || school_list.size()==0 || grade_list.size() == 0 || class_list.size() == 0) {
            focusView = mRegiCodeView;
            mRegiCodeView.setError("请输入正确的注册码");
            cancel = true;
        }
        // Every branch that sets cancel also sets focusView, so focusView is not null here.
        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();

            return false;
        } else {
            return true;
        }
    }

    private boolean isEmailValid(String email) {
        Matcher m = pattern.matcher(email);
        return m.matches();
    }

    private boolean isPasswordValid(String password) {
        // At least 5 characters are needed: "abcd" fails and "abcde" passes.
        return (password.length() > 4);
    }
    private boolean isPasswordConfirmValid(String password, String confirm) {
        return password == confirm;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared static queue.
        requestQueue.stop();
    }
}
