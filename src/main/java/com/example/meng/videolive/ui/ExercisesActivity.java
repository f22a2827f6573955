/*
 * Loads the exercise categories and opens ExerciseDetailActivity for the one the user taps.
 * onCreate posts the uid and token from the "jz" preferences; Gson parses the reply, and
 * exercisesListener builds the list rows from the category names. A tap passes that category's id
 * as the "eid" extra, which the detail screen reads to request the exercises of that category.
 * Network and parse failures both end in a retry toast.
 */
package com.example.meng.videolive.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GsonExerciseCategories;
import com.example.meng.videolive.listener.RequestAllExerciseCategoryListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExercisesActivity extends AppCompatActivity {
    /**
     * The categories passed to onSuccess; getCatsData builds its rows from them.
     */
    private GsonExerciseCategories categories;
    /**
     * Set in onResponse and read by the click handler, which looks up the id by row position.
     */
    GsonExerciseCategories parsedCategories; //数据源
    private ListView lv;
    private String TAG="EXERCISES";
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setTitle("题库");
            ab.setDisplayHomeAsUpEnabled(true); //设置显示返回按钮
        }
        setContentView(R.layout.exercises);
        getCategories(exercisesListener);
    };

    //请求获取习题类别方法
    private void getCategories(final RequestAllExerciseCategoryListener listener){
        // A new queue is created per call, and onDestroy stops the one stored here.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("jz",MODE_PRIVATE);
        final String uid = sp.getString("uid","0");
        // The fallbacks "0" and "default" are sent when no login values are stored.
        final String atoken = sp.getString("token","default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.exercise-service.example/exercise/categories",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            // A parse failure, or an exception thrown inside onSuccess, is caught
                            // below and turned into onError.
                            parsedCategories = gson.fromJson(response,GsonExerciseCategories.class);
                            listener.onSuccess(parsedCategories);
                        }catch (Exception e){
                            Log.e("JECEPT",e.toString());
                            listener.onError();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(), error);
                listener.onError();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("uid",uid);
                map.put("atoken",atoken);
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    //请求获取习题类别后的操作
    private RequestAllExerciseCategoryListener exercisesListener = new RequestAllExerciseCategoryListener() {
        @Override
        public void onSuccess(GsonExerciseCategories loadedCategories) {
            categories = loadedCategories;
            List<Map<String,Object>> cats_data = getCatsData();
            // An empty result sets no adapter, so the screen stays blank without a message.
            if(cats_data.size()!=0){
                SimpleAdapter adapter = new SimpleAdapter(ExercisesActivity.this,cats_data,R.layout.practice_item
                        ,new String[]{"cat_name"},new int[]{R.id.practice_sname});
                lv = (ListView) findViewById(R.id.exercises);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(ExercisesActivity.this,ExerciseDetailActivity.class);
                        // The position indexes parsedCategories directly, so the rows must keep
                        // the order of the data for the right id to be sent.
                        i.putExtra("eid",parsedCategories.getData().get(position).getId());
                        startActivity(i);
                    }
                });
            }
        }

        @Override
        public void onError() {
            Toast.makeText(getApplicationContext(),"获取信息失败,请重试",Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }
    };

    /**
     * Makes one map per category holding its name and id. A category whose getters throw is logged
     * and skipped, and the method returns an empty list when categories is null.
     */
    private List<Map<String,Object>> getCatsData(){
        List<Map<String,Object>> temp = new ArrayList<>();
        if(categories != null){
            for(int i = 0;i < categories.getData().size();i++){
                GsonExerciseCategories.ExerCat category = categories.getData().get(i);
                try {
                    Map<String,Object> map = new HashMap<>();
                    String cat_name = category.getCat_name();
                    int eid = category.getId();
                    map.put("cat_name",cat_name);
                    map.put("eid",eid);
                    temp.add(map);
                }catch (Exception e){
                    Log.e("JECEPT",e.toString());
                }
            }
        }
        return temp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists because onCreate always calls getCategories; stopping it halts any
        // request still pending.
        requestQueue.stop();
    }
}
