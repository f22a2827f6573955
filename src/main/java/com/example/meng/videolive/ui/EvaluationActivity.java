/*
 * Fetches the user's course evaluations with a POST carrying uid and atoken, maps the JSON body
 * with Gson, and shows each entry as a row in a ListView. getCList sends the request and reports
 * back through commentListener, which stores the result in allComments and rebuilds the adapter. A
 * local "refEval" broadcast runs the same fetch again. The menu item opens AddEvaluationActivity,
 * and tapping a row opens EvaluationDetailActivity with that entry's fields as extras.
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
import com.example.meng.videolive.adapter.EvaluationAdapter;
import com.example.meng.videolive.bean.GsonAllCommentsList;
import com.example.meng.videolive.listener.RequestAllCommentsListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluationActivity extends AppCompatActivity {
    private static final String TAG = "EVALUATION_ACTIVITY";
    private RequestQueue requestQueue;
    /**
     * Latest parsed list, replaced on each successful fetch; both the rows and the click handler
     * read it.
     */
    private GsonAllCommentsList allComments;
    private ListView lv;
    private MenuItem addEval;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so a refresh can run
     * whenever the activity exists, even while it is not in front.
     */
    BroadcastReceiver evalChangeReceiver = null;
    LocalBroadcastManager broadcastManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evalus);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setTitle("课程评价");
            ab.setDisplayHomeAsUpEnabled(true);
        }
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
        // The first fetch also creates the request queue, which onDestroy later stops.
        getCList(commentListener);
        evalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleEvalChange(context,intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refEval");
        broadcastManager.registerReceiver(evalChangeReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(evalChangeReceiver);
        requestQueue.stop();
    }

    /**
     * The broadcast's contents are ignored; any "refEval" simply reloads the whole list.
     */
    private void handleEvalChange(Context context, Intent intent) {
        getCList(commentListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_eval_menu,menu);
        addEval = menu.findItem(R.id.action_add_eval) ;
        addEval.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returning false leaves the item open to any further default handling.
                startActivity(new Intent(EvaluationActivity.this, AddEvaluationActivity.class));
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The first call creates the Volley queue, which onDestroy stops. Each call reads uid and
     * token again, so a changed login is used on the next refresh.
     */
    private void getCList(final RequestAllCommentsListener rlistener) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        SharedPreferences sp = this.getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.trackapp.example/eval/mlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A body Gson cannot map and a network error both call rlistener.onError,
                        // so the user is told and the list stays as it was.
                        try {
                            Gson gson = new Gson();
                            GsonAllCommentsList commentsList = gson.fromJson(response, GsonAllCommentsList.class);
                            // onSuccess runs inside this try, so an exception while building the
                            // rows, for example from a null comments list, also ends in onError.
                            rlistener.onSuccess(commentsList);
                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                            rlistener.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("ERROR", volleyError.getMessage(), volleyError);
                        rlistener.onError();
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
     * Shared callback for every fetch, the first load and each refresh.
     */
    private RequestAllCommentsListener commentListener = new RequestAllCommentsListener() {

        @Override
        public void onSuccess(GsonAllCommentsList commentsList) {
            allComments = commentsList;
            // A fresh adapter is built on each success; the key array and the view id array pair
            // up by position.
            EvaluationAdapter ea = new EvaluationAdapter(EvaluationActivity.this, getEvalData(), R.layout.eval_item,
                    new String[]{"eval_time", "eval_session","eval_comment","eval_level"},
                    new int[]{R.id.eval_time, R.id.eval_sname,R.id.eval_comment,R.id.eval_level});
            lv = (ListView) findViewById(R.id.evals);
            lv.setAdapter(ea);
            // Row position i indexes allComments directly, which is read at click time, so after a
            // refresh a click reads from the new list.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(EvaluationActivity.this, EvaluationDetailActivity.class);
                    intent.putExtra("evalId", allComments.getComments().get(i).getId());
                    intent.putExtra("evalComment", allComments.getComments().get(i).getComment());
                    intent.putExtra("evalTime", allComments.getComments().get(i).getClass_time());
                    intent.putExtra("evalSname", allComments.getComments().get(i).getSname());
                    intent.putExtra("evalLevel",allComments.getComments().get(i).getLevel());
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onError() {
            Toast.makeText(EvaluationActivity.this.getApplicationContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i("EVALUATION_ACTIVITY", "onErrorResponse: requestStreamPath fail");
        }
    };

    /**
     * Builds one map per entry with labelled text for the adapter; a null allComments gives an
     * empty list, and an entry that throws is logged and skipped.
     */
    private List<Map<String, Object>> getEvalData() {
        List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
        if (allComments != null) {
            for (int i = 0; i < allComments.getComments().size(); i++) {
                GsonAllCommentsList.CommentInfo ci = allComments.getComments().get(i);
                try {
                    Map<String, Object> mmap = new HashMap<String, Object>();
                    mmap.put("eval_time", "时间：" + ci.getClass_time());
                    mmap.put("eval_session", "科目：" + ci.getSname());
                    mmap.put("eval_comment", "评价：" + ci.getComment());
                    mmap.put("eval_level","年级：" + ci.getLevel());
                    temp.add(mmap);
                } catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }
            }
        }
        return temp;
    }
}
