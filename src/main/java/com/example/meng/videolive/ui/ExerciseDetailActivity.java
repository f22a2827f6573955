/*
 * Shows the exercises of one category and downloads or opens the file behind a tapped exercise.
 * onCreate reads the category id from the "eid" extra and posts it, together with the uid and
 * token stored in the "jz" preferences; the parsed reply reaches exerciseListListener, which fills
 * the list. A tap URL-decodes that item's file_url. If a copy already sits in the app's external
 * files "download" folder, the tap opens it; otherwise it queues the file with DownloadManager and
 * keeps the task id in mTaskId. A receiver registered in onCreate and removed in onDestroy checks
 * that task on each download-complete broadcast and opens the file when the download succeeded.
 */
package com.example.meng.videolive.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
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
import com.example.meng.videolive.bean.GsonExerciseList;
import com.example.meng.videolive.listener.RequestAllExerciseListListener;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseDetailActivity extends AppCompatActivity {
    /**
     * Holds the list handed to onSuccess; getExerciseListData reads the row names from it.
     */
    private GsonExerciseList exerciseList;
    /**
     * Set in onResponse before onSuccess runs; item clicks read each file_url from it by row
     * position.
     */
    GsonExerciseList parsedExerciseList; //数据源
    private ListView lv;
    private String TAG="EXERCISEDETAIL";
    private RequestQueue requestQueue;
    /**
     * Category id taken from the launching intent, 0 when the extra is absent, and sent as the
     * "eid" form field.
     */
    private int eid = 0;
    /**
     * Id of the most recently enqueued download; checkDownloadStatus filters on it, so only the
     * last requested file is reported and opened.
     */
    private long mTaskId;
    private DownloadManager downloadManager;
    BroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setTitle("习题列表");
            ab.setDisplayHomeAsUpEnabled(true); //设置显示返回按钮
        }
        setContentView(R.layout.exercises);
        Intent ei = getIntent();
        eid = ei.getIntExtra("eid",0);
        getExerciseList(exerciseListListener);
        // The broadcast only serves as a trigger: the intent is ignored and the status is read by
        // querying mTaskId.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkDownloadStatus();
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiver != null)
        unregisterReceiver(receiver);
        // requestQueue is created by the getExerciseList call in onCreate; stopping it halts
        // dispatch of any request still pending.
        requestQueue.stop();
    }

    //请求获取习题列表方法
    private void getExerciseList(final RequestAllExerciseListListener listener){
        // A new queue is created per call, and onDestroy stops the one stored here.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("jz",MODE_PRIVATE);
        // The fallbacks "0" and "default" are sent when the preferences hold no login values.
        final String uid = sp.getString("uid","0");
        final String atoken = sp.getString("token","default");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.exercise-service.example/exercise/get_list",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            // A Gson parse failure, or an exception thrown by the listener itself,
                            // is caught below and reported through onError.
                            parsedExerciseList = gson.fromJson(response,GsonExerciseList.class);
                            listener.onSuccess(parsedExerciseList);
                        }catch (Exception e){
                            Log.e("JECEPT",e.toString());
                            listener.onError();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on network or HTTP failures, which also end in onError.
                Log.e("ERROR", error.getMessage(), error);
                listener.onError();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("uid",uid);
                map.put("atoken",atoken);
                map.put("eid",eid+"");
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    //请求获取习题列表之后的操作
    private RequestAllExerciseListListener exerciseListListener = new RequestAllExerciseListListener() {
        @Override
        public void onSuccess(GsonExerciseList loadedExerciseList) {
            exerciseList = loadedExerciseList;
            List<Map<String,Object>> el_data = getExerciseListData();
            // An empty result sets no adapter, so the list stays blank without any message.
            if(el_data.size()!=0){
                // The "eitem_name" value of each map is bound to the practice_sname view of a
                // practice_item row.
                SimpleAdapter adapter = new SimpleAdapter(ExerciseDetailActivity.this,el_data, R.layout.practice_item
                        ,new String[]{"eitem_name"},new int[]{R.id.practice_sname});
                lv = (ListView) findViewById(R.id.exercises);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                       try {
                           // The row position indexes parsedExerciseList directly, which assumes
                           // the rows follow the order of the data; decoding turns escapes such as
                           // %20 into plain characters before the name is cut from the URL.
                           String file_url = URLDecoder.decode(parsedExerciseList.getData().get(position).getFile_url(),"utf-8");
                           downloadFile(file_url);
                       }catch (Exception e){
                           Toast.makeText(getApplicationContext(),"下载失败",Toast.LENGTH_SHORT).show();
                       }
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
     * Builds one row map per exercise under the key "eitem_name". An item whose name lookup throws
     * is logged and skipped, and the method returns an empty list when nothing has loaded yet.
     */
    private List<Map<String,Object>> getExerciseListData(){
        List<Map<String,Object>> temp = new ArrayList<>();
        if(exerciseList != null){
            for(int i = 0;i < exerciseList.getData().size();i++){
                GsonExerciseList.ExerItem exerciseItem = exerciseList.getData().get(i);
                try {
                    Map<String,Object> map = new HashMap<>();
                    String ename = exerciseItem.getExercise_name();
                    map.put("eitem_name",ename);
                    temp.add(map);
                }catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }
            }
        }
        return temp;
    }

    //启动下载
    private void downloadFile(String file_url){
        // An empty URL only shows a toast and starts nothing.
        if(file_url.length()==0){
            Toast.makeText(getApplicationContext(),"下载链接失效",Toast.LENGTH_SHORT).show();
        }else {
            try {
                // If external storage is unavailable, getExternalFilesDir can return null; the
                // resulting exception lands in the catch and shows the failure toast.
                String tmp_path = getApplicationContext().getExternalFilesDir("").getPath();
                // The local name is the text after the last "/", e.g. ".../files/sheet.pdf" gives
                // "sheet.pdf"; a URL without "/" keeps its whole text, since lastIndexOf returns
                // -1.
                File localfile=new File(Uri.parse(tmp_path+"/download/"+file_url.substring(file_url.lastIndexOf("/") + 1)).getPath());
                // This is the same path the request below writes to, so a second tap opens the
                // saved copy instead of downloading again.
                if(!localfile.exists()){
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(file_url));
                    //设置通知栏可见，显示下载进度
                    req.setShowRunningNotification(true);
                    req.setVisibleInDownloadsUi(true);
                    //转到外部存储中的自定义download目录
                    req.setDestinationInExternalFilesDir(getApplicationContext(),"","/download/"+file_url.substring(file_url.lastIndexOf("/") + 1));
                    //设置标题
                    req.setTitle("习题下载");
                    // enqueue returns the task id that checkDownloadStatus later queries.
                    downloadManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    mTaskId=downloadManager.enqueue(req);
                }else {
                    openFile(localfile.getAbsolutePath());
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),"下载失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    //下载状态
    private void checkDownloadStatus() {
        // When no row matches mTaskId, moveToFirst fails and nothing is shown, but the cursor is
        // still closed.
        DownloadManager.Query query = new DownloadManager.Query();
        //筛查条件
        query.setFilterById(mTaskId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(getApplicationContext(),"下载已暂停",Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(getApplicationContext(),"下载进行中",Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(getApplicationContext(),"正在下载",Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Toast.makeText(getApplicationContext(),"下载完成",Toast.LENGTH_SHORT).show();
                    //下载完成后打开文件
                    String filename=c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    openFile(filename);
                    break;
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(getApplicationContext(),"下载失败",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();
    }

    public String getMimeTypeFromUrl(String url) {
        String ext = "file/*";
        int extPosition = url.lastIndexOf('.');
        if (extPosition > 0) {
            ext = url.substring(extPosition + 1);
        }
        String mimeType = "*/*";
        if (!TextUtils.isEmpty(ext)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    /**
     * Accepts either a plain path or a file URI, because Uri.parse(...).getPath yields the path
     * for both.
     */
    public void openFile(String file_url){
        Intent intent = new Intent();
        String filepath = Uri.parse(file_url).getPath();
        File file = new File(filepath);
        //与manifest中provider的authorities保持一致
        String authority = "com.example.meng.videolive.fileprovider";
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider.
        Uri imageUri = FileProvider.getUriForFile(this, authority, file);
        intent.setDataAndType(imageUri , getMimeTypeFromUrl(filepath));
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving viewer open the content URI, which it could not read
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
