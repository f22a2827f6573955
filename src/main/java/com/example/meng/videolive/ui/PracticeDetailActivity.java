/*
 * Lists the exercises for one item id, passed in as the "sid" extra, and downloads or opens the
 * file behind a tapped row. onCreate starts a Volley POST through getPList, and the parsed reply
 * goes to purchListener, which fills the ListView and links each row to downloadFile. downloadFile
 * either opens a copy already saved or queues the URL with DownloadManager and keeps its id in
 * mTaskId. A receiver for download-complete broadcasts calls checkDownloadStatus, which looks up
 * that id and, on success, hands the local file to openFile.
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
import com.example.meng.videolive.bean.GsonPracticeInfo;
import com.example.meng.videolive.listener.RequestAllPracticeListener;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PracticeDetailActivity extends AppCompatActivity {
    private String TAG = "PRACTICES";
    private ListView lv;
    /**
     * Sent as the sid parameter; it is 0 when the starting intent carries no sid extra.
     */
    private int sid=0;
    private RequestQueue requestQueue;
    /**
     * practiceInfo is what onSuccess received, and it drives the row titles. parsedPracticeInfo is
     * set by the response handler, and row clicks index into it. Within getPList both refer to the
     * same object.
     */
    private GsonPracticeInfo practiceInfo;
    GsonPracticeInfo parsedPracticeInfo;
    private DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued download; checkDownloadStatus queries only this id.
     */
    private long mTaskId;
    BroadcastReceiver receiver = null;

    private RequestAllPracticeListener purchListener = new RequestAllPracticeListener() {

        @Override
        public void onSuccess(GsonPracticeInfo pi) {
            practiceInfo = pi;
            List<Map<String, Object>> pbdata = getPbData();
            if (pbdata.size() != 0) {
                SimpleAdapter adapter = new SimpleAdapter(PracticeDetailActivity.this,
                        getPbData(), R.layout.practice_item,
                        new String[]{"ptitle"},
                        new int[]{R.id.practice_sname});
                lv = (ListView) findViewById(R.id.all_practices);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            // The row position i is used directly as an index into the parsed
                            // data. It lines up only while getPbData added one row per entry, in
                            // order. The stored URL is percent-decoded before use.
                            String url = URLDecoder.decode(parsedPracticeInfo.getData().get(i).getUrl(), "utf-8");
                            downloadFile(url);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("习题列表");
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.practices);
        Intent intent = getIntent();
        sid = intent.getIntExtra("sid",0);
        getPList(purchListener);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkDownloadStatus();
            }
        };
        // Registered for the activity's whole life and removed in onDestroy. It fires on each
        // download-complete broadcast it receives, and checkDownloadStatus then looks only at
        // mTaskId.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // requestQueue is created in getPList, which onCreate always calls, so it exists by the
        // time onDestroy runs.
        requestQueue.stop();
    }
    private void getPList(final RequestAllPracticeListener rlistener) {

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");
        // getParams sends uid, atoken and sid as form fields. A body Gson cannot map, or any
        // exception thrown in onSuccess, is reported through onError, as network errors are.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.practice-server.example/practice/mlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            parsedPracticeInfo = gson.fromJson(response, GsonPracticeInfo.class);
                            rlistener.onSuccess(parsedPracticeInfo);
                        } catch (Exception e) {
                            Log.e("JECEPT", e.toString());
                            rlistener.onError();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.getMessage(), error);
                rlistener.onError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("atoken", atoken);
                map.put("sid", sid + "");
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Builds one map per practice entry under the key "ptitle", which SimpleAdapter binds to the
     * practice_sname view. An entry that throws is logged and skipped. With no practiceInfo the
     * list is empty.
     */
    private List<Map<String, Object>> getPbData() {
        List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
        if (practiceInfo != null) {
            for (int i = 0; i < practiceInfo.getData().size(); i++) {
                GsonPracticeInfo.PracticeInfo pi = practiceInfo.getData().get(i);
                try {
                    Map<String, Object> mmap = new HashMap<String, Object>();
                    String name = pi.getName();
                    mmap.put("ptitle", name);
                    temp.add(mmap);
                } catch (Exception e) {
                    Log.e("JECEPT", e.toString());
                }
            }
        }
        return temp;
    }
    /**
     * An empty URL only shows a toast. Otherwise the target file is the URL's last path segment
     * under the download folder of the app's external files directory: for example, .../x/ex1.pdf
     * becomes <files>/download/ex1.pdf.
     */
    private void downloadFile(String url) {
        if(url.length() == 0){
            Toast.makeText(getApplicationContext(), "下载链接失效", Toast.LENGTH_SHORT).show();
        }else {
            try {
                String tmp_path = getApplicationContext().getExternalFilesDir("").getPath();
                File f = new File(Uri.parse(tmp_path+"/download/"+url.substring(url.lastIndexOf("/") + 1)).getPath());
                File downloadDir = new File(tmp_path, "download").getCanonicalFile();
                // Canonical paths resolve segments such as "..", and the file must land strictly
                // inside the download folder. A last segment of ".." resolves to the files
                // directory itself, and an empty segment resolves to the download folder; both are
                // refused.
                if (!f.getCanonicalPath().startsWith(downloadDir.getPath() + File.separator)) {
                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An existing file is opened at once instead of being fetched again. The
                // DownloadManager destination uses the same name, so a finished download is found
                // here the next time.
                if(!f.exists()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setShowRunningNotification(true);    // 下载中显示通知栏
                    request.setVisibleInDownloadsUi(true);     //显示在下载列表
                    request.setDestinationInExternalFilesDir(getApplicationContext(), "", "/download/" + url.substring(url.lastIndexOf("/") + 1));  //设置下载路径
                    request.setTitle("习题下载");
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    mTaskId = downloadManager.enqueue(request);
                }else{
                    openFile(f.getAbsolutePath());
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Needs downloadManager and mTaskId from an earlier downloadFile call in this activity. On
     * success it passes the download's local file URI to openFile.
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(getApplicationContext(), "下载已暂停", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(getApplicationContext(), "下载进行中", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(getApplicationContext(), "正在下载", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_SHORT).show();
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    openFile(filename);
                    break;
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();
    }

    public String getMimeTypeFromUrl(String file){
        String mimeType = "*/*";
        String extension = "file/*";
        int extPosition = file.lastIndexOf('.');
        if (extPosition > 0) {
            extension = file.substring(extPosition + 1);
        }
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase());
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        return mimeType;
    }
    public void openFile(String filename){
        Intent intent = new Intent();
        String filepath = Uri.parse(filename).getPath();
        File file = new File(filepath);
        Uri contentUri = FileProvider.getUriForFile(this, "com.example.meng.videolive.fileprovider", file);
        intent.setDataAndType(contentUri, getMimeTypeFromUrl(filepath));
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The viewer reaches the file only through the FileProvider content URI, so read access is
        // granted on the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
