/*
 * Fetches the user's purchased items with the same POST of saved uid and token, and shows them as
 * a ListActivity list. onCreate calls getPList, which parses the reply into GsonPurchaseInfo and
 * passes it to purchListener. The listener stores it in purchaseInfo and builds row maps with
 * getPbData. With no rows it shows a dialog whose only button closes the activity. Otherwise each
 * row gets a fixed image, the item name and an empty time. Failures show a toast, and onDestroy
 * stops the request queue.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class PurchActivity extends ListActivity {
    private RequestQueue requestQueue;
    private GsonPurchaseInfo purchaseInfo;
    private List<Map<String, Object>> purchInfos;
    private String TAG = "PDETAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPList(purchListener);
    }

    private void getPList(final RequestAllPurchListener rlistener){
        // A new queue is made per call and kept in requestQueue so that onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("jz", Activity.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        // Missing preference keys send "0" as uid and "default" as atoken.
        final String atoken = sp.getString("token", "default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.videolive.example/session/mpurchased", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    Gson gson = new Gson();
                    // Parse or listener failures, like network errors, show the error toast.
                    GsonPurchaseInfo parsedPurchaseInfo = gson.fromJson(response, GsonPurchaseInfo.class);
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
                // Volley sends this map as the form-encoded POST body.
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
            // A null parse result also ends here, because getPbData returns an empty list when
            // purchaseInfo is null.
            if (pbdata.size() == 0){
                Dialog alertDialog = new AlertDialog.Builder(PurchActivity.this)
                        .setMessage("当前没有购买课程")
                        .setNeutralButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog closes the whole activity, because an empty
                                // screen has nothing else to show.
                                finish();
                            }
                        }).create();
                alertDialog.show();
            }else {
                // Maps the keys "pbimg", "pbtitle" and "pbtime" to the pbimg, pbtitle and pbtime
                // views of pb_info_item, by array position.
                SimpleAdapter adapter = new SimpleAdapter(PurchActivity.this, getPbData(), R.layout.pb_info_item, new String[]{"pbimg", "pbtitle","pbtime"}, new int[]{R.id.pbimg, R.id.pbtitle,R.id.pbtime});
                setListAdapter(adapter);
            }
        }

        @Override
        public void onError() {
            Toast.makeText(getApplicationContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }
    };
    /**
     * Returns one row map per purchase entry, or an empty list when purchaseInfo is null. An entry
     * whose getters throw is logged and left out.
     */
    private List<Map<String, Object>> getPbData(){
        List<Map<String, Object>> temp = new ArrayList<>();
        if (purchaseInfo != null){
            for (int i = 0; i < purchaseInfo.getData().size(); i++){
                GsonPurchaseInfo.PurchInfo pi = purchaseInfo.getData().get(i);
            try {
                Map<String, Object> mmap = new HashMap<>();
                String name = pi.getName();
                pi.getCf_id();
                mmap.put("pbtitle", name);
                // Every row shows the same mipmap image, and "pbtime" is an empty string, so the
                // time view stays blank.
                mmap.put("pbimg", R.mipmap.test_logo);
                mmap.put("pbtime", "");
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
        // Stops the queue made in getPList.
        requestQueue.stop();
    }
}
