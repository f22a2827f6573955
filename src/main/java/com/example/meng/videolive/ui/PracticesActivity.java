/*
 * Loads the signed-in user's purchased items from the server and lists them by title, opening
 * PracticeDetailActivity for a tapped row. onCreate sets the layout and calls getPList, which
 * POSTs the uid and token saved in the "jz" preferences through Volley, parses the reply with Gson
 * and passes it to purchListener. On success the listener stores the result in purchaseInfo, turns
 * each entry into a row map with getPbData, and binds the rows to the ListView if there are any.
 * Network, parse and listener failures all end in onError, which shows a toast. The queue made in
 * getPList is stopped in onDestroy.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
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
import com.example.meng.videolive.bean.GsonPurchaseInfo;
import com.example.meng.videolive.listener.RequestAllPurchListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PracticesActivity extends AppCompatActivity {
    private RequestQueue requestQueue;
    GsonPurchaseInfo parsedPurchaseInfo;
    private ListView lv;
    private GsonPurchaseInfo purchaseInfo;
    private String TAG = "PRACTICES";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle("题库");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.practices);
        // purchListener is a field initializer, so it is already set when onCreate runs. The reply
        // arrives later on the main thread, after setContentView, so the callback's findViewById
        // can find the list.
        getPList(purchListener);
    }

    private void getPList(final RequestAllPurchListener rlistener){
        // Each call makes a new queue and keeps it in requestQueue, which onDestroy stops.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("jz", Activity.MODE_PRIVATE);
        // If nothing has been saved, the defaults "0" and "default" are sent as uid and atoken.
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.videolive.example/session/mpurchased", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    Gson gson = new Gson();
                    // The row click handler reads parsedPurchaseInfo.getData() by list position, so
                    // parsedPurchaseInfo must keep the parsed response for as long as the list is
                    // shown.
                    parsedPurchaseInfo = gson.fromJson(response, GsonPurchaseInfo.class);
                    // onSuccess runs inside the try, so an exception thrown while building the
                    // list is also caught and reported through onError.
                    rlistener.onSuccess(parsedPurchaseInfo);
                }catch (Exception e){
                    Log.e("JECEPT", e.toString());
                    rlistener.onError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(),error);
                rlistener.onError();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map=new HashMap<>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }
    private RequestAllPurchListener purchListener = new RequestAllPurchListener() {
        @Override
        public void onSuccess(GsonPurchaseInfo pi) {
            purchaseInfo = pi;
            List<Map<String, Object>> pbdata = getPbData();
            // An empty result leaves the ListView without an adapter and shows no message.
            if (pbdata.size() != 0){
                // Only the "pbtitle" value is bound, to the practice_sname view. The "sid" in each
                // map is not shown.
                SimpleAdapter adapter = new SimpleAdapter(PracticesActivity.this, getPbData(), R.layout.practice_item, new String[]{"pbtitle"}, new int[]{R.id.practice_sname});
                lv = (ListView)findViewById(R.id.all_practices);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent pintent = new Intent(PracticesActivity.this, PracticeDetailActivity.class);
                        // The list position is used as an index into getData(), so rows and data
                        // entries must stay in the same order and count.
                        pintent.putExtra("sid", parsedPurchaseInfo.getData().get(position).getSid());
                        startActivity(pintent);

                    }
                });

            }
        }

        @Override
        public void onError() {
            Toast.makeText(getApplicationContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }
    };
    /**
     * Builds one map with "pbtitle" and "sid" per purchase entry. It returns an empty list when
     * purchaseInfo is null. An entry whose getters throw is logged and skipped, and a null
     * getData() throws out to onResponse, which reports onError.
     */
    private List<Map<String, Object>> getPbData(){
        List<Map<String, Object>> temp = new ArrayList<>();
        if (purchaseInfo != null){
            for (int i = 0; i < purchaseInfo.getData().size(); i++){
                GsonPurchaseInfo.PurchInfo pi = purchaseInfo.getData().get(i);
                try {
                    Map<String, Object> mmap = new HashMap<>();
                    String name = pi.getName();
                    int sid = pi.getSid();
                    mmap.put("pbtitle", name);
                    mmap.put("sid", sid);
                    temp.add(mmap);
                } catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }

            }
        }

        return temp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue that getPList created.
        requestQueue.stop();
    }
}
