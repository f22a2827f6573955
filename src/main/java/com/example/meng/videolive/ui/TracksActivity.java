/*
 * Fetches a list of tracks from the server and plots it as a line chart with one line per key that
 * has any positive value, plus a total line. onCreate styles the chart, starts the first fetch and
 * registers a local receiver for the "refTrack" action, and each such broadcast fetches again.
 * getList's response listener turns the reply into entry lists and an x-axis label list, then
 * stores the parsed list in allTracks. onValueSelected uses allTracks to find the track behind a
 * tapped point and show it in a marker. Two menu items open the activities for adding a track and
 * for the full list.
 */
package com.example.meng.videolive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.GsonAllTracksList;
import com.example.meng.videolive.view.TrackMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the chart's selection listener itself so a tap can read allTracks, and the layout
 * must hold a LineChart with id chart1.
 */
public class TracksActivity extends AppCompatActivity implements OnChartValueSelectedListener {
    /**
     * Set by the first getList call, and onCreate always calls getList, so it is non-null by the
     * time onDestroy stops it.
     */
    private RequestQueue requestQueue;
    private static final String TAG = "TRACKS_ACTIVITY";

    private MenuItem addTrack;
    private MenuItem getTracks;

    private LineChart mChart;

    /**
     * Null until a reply parses. Each later reply replaces it, and list index i is the point
     * plotted at x = size - 1 - i.
     */
    private GsonAllTracksList allTracks;

    /**
     * Registered in onCreate and removed in onDestroy. Each broadcast it receives triggers a full
     * refetch.
     */
    BroadcastReceiver trackChangeReceiver = null;
    LocalBroadcastManager broadcastManager = null;

    /**
     * Ten fixed colours, chosen by each key's position in getList's key order.
     */
    private int[] mColors = new int[] {
            Color.parseColor("#7cb5ec"),
            Color.parseColor("#434348"),
            Color.parseColor("#90ed7d"),
            Color.parseColor("#f7a35c"),
            Color.parseColor("#8085e9"),
            Color.parseColor("#f15c80"),
            Color.parseColor("#e4d354"),
            Color.parseColor("#8085e8"),
            Color.parseColor("#8d4653"),
            Color.parseColor("#91e8e1")
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setTitle("成绩跟踪");
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.tracks);

        // The request runs asynchronously and Volley delivers its reply on the main thread, so
        // mChart is assigned below before the reply can touch it.
        getList();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        trackChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleTrackChange(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Only "refTrack" is listened for. Any sender in this process that broadcasts it through
        // LocalBroadcastManager makes the chart reload.
        intentFilter.addAction("refTrack");
        broadcastManager.registerReceiver(trackChangeReceiver, intentFilter);

        mChart = (LineChart) findViewById(R.id.chart1);
        mChart.setOnChartValueSelectedListener(this);

        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);

        mChart.setDrawBorders(false);

        mChart.getAxisLeft().setEnabled(true);
        mChart.getAxisRight().setEnabled(false);
        mChart.getAxisLeft().setDrawAxisLine(true);
        mChart.getAxisLeft().setDrawGridLines(true);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setDrawAxisLine(false);
        mChart.getXAxis().setDrawGridLines(false);
        // Shown until a reply's data has been set on the chart.
        mChart.setNoDataText("还没有添加数据");
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // With pinch zoom off, the x and y axes scale separately.
        mChart.setPinchZoom(false);
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, refTrack broadcasts would keep refetching into a destroyed activity.
        // Stopping the queue halts dispatch of pending requests.
        broadcastManager.unregisterReceiver(trackChangeReceiver);
        requestQueue.stop();
    }

    /**
     * Ignores the intent's contents. Every refTrack broadcast repeats the fetch, which replaces
     * both the chart data and allTracks.
     */
    private void handleTrackChange(Context context, Intent intent) {

        getList();

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        Log.i("VAL SELECTED",
                "Value: " + e.getY() + ", xIndex: " + e.getX()
                        + ", DataSet index: " + h.getDataSetIndex());
        // getList plots x values as whole indexes, so the cast loses nothing.
        int val = (int) (e.getX());

        // allTracks stays null until a reply has parsed.
        if (allTracks != null) {
            int tsize = allTracks.getTracks().size();
            // x positions run oldest to newest, the track list newest to oldest
            GsonAllTracksList.TrackInfo track = allTracks.getTracks().get(tsize - 1 - val);
            // For example, with 5 tracks x=0 picks index 4 and x=4 picks index 0. A new marker
            // replaces the old one on every selection.
            mChart.setMarker(new TrackMarkerView(this,
                    R.layout.track_marker, track));
        }
    }


    /**
     * Leaves the last marker set on the chart.
     */
    @Override
    public void onNothingSelected() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_track_full_menu, menu);
        addTrack = menu.findItem(R.id.action_add_track);
        addTrack.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(TracksActivity.this, AddTrackActivity.class);
                startActivity(intent);
                // Returning false lets normal menu handling continue after the activity starts.
                return false;
            }
        });

        getTracks = menu.findItem(R.id.action_get_tracks);
        getTracks.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(TracksActivity.this, AllTrackActivity.class);
                startActivity(intent);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Reads uid and token from the "jz" preferences, falling back to "0" and "default" when they
     * are absent. It POSTs them and rebuilds the chart from the reply. The first call creates the
     * request queue, which onDestroy stops.
     */
    private void getList() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
        final String uid = sp.getString("uid", "0");
        final String atoken = sp.getString("token", "default");

        // The POST body comes from getParams below. uid and atoken are final locals so the
        // anonymous request can read them.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.scoreboard.example/track/mlist",
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            // A parse failure or a null tracks list throws into the catch, which
                            // only logs. The previous chart data and allTracks then stay as they
                            // were.
                            GsonAllTracksList tracksList = gson.fromJson(response, GsonAllTracksList.class);
                            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                            // One entry list per key, each filled in ascending x order, which
                            // LineDataSet expects.
                            Map<String, ArrayList<Entry>> dmap = new HashMap<>();
                            dmap.put("total", new ArrayList<Entry>());
                            dmap.put("yw", new ArrayList<Entry>());
                            dmap.put("sx", new ArrayList<Entry>());
                            dmap.put("yy", new ArrayList<Entry>());
                            dmap.put("ey", new ArrayList<Entry>());
                            dmap.put("wl", new ArrayList<Entry>());
                            dmap.put("hx", new ArrayList<Entry>());
                            dmap.put("sw", new ArrayList<Entry>());
                            dmap.put("ls", new ArrayList<Entry>());
                            dmap.put("dl", new ArrayList<Entry>());
                            dmap.put("zz", new ArrayList<Entry>());


                            // Index k holds the label for x = k, filled in the same reversed pass
                            // as the entries.
                            final ArrayList<String> xLabels = new ArrayList<>();
                            int tsize = tracksList.getTracks().size();
                            // Walks from the last index to the first so that x = tsize-1-z counts
                            // up from 0. With tsize 3, z = 2, 1, 0 gives x = 0, 1, 2.
                            for (int z = tsize - 1; z >= 0; z--) {
                                GsonAllTracksList.TrackInfo track = tracksList.getTracks().get(z);
                                xLabels.add(track.getTest_time());


                                int yw = track.getYuwen();
                                // A value of zero or less adds no point at this x for that key,
                                // while other keys still get theirs.
                                if(yw > 0)
                                    dmap.get("yw").add(new Entry(tsize - 1 - z, yw));

                                int sx = track.getShuxue();
                                if(sx > 0)
                                    dmap.get("sx").add(new Entry(tsize - 1 - z, sx));

                                int yy = track.getYingyu();
                                if(yy > 0)
                                    dmap.get("yy").add(new Entry(tsize - 1 - z, yy));

                                int ey = track.getEyu();
                                if(ey > 0)
                                    dmap.get("ey").add(new Entry(tsize - 1 - z, ey));

                                int wl = track.getWuli();
                                if(wl > 0)
                                    dmap.get("wl").add(new Entry(tsize - 1 - z, wl));

                                int hx = track.getHuaxue();
                                if(hx > 0)
                                    dmap.get("hx").add(new Entry(tsize - 1 - z, hx));

                                int sw = track.getShengwu();
                                if(sw > 0)
                                    dmap.get("sw").add(new Entry(tsize - 1 - z, sw));

                                int ls = track.getLishi();
                                if(ls > 0)
                                    dmap.get("ls").add(new Entry(tsize - 1 - z, ls));

                                int dl = track.getDili();
                                if(dl > 0)
                                    dmap.get("dl").add(new Entry(tsize - 1 - z, dl));

                                int zz = track.getZhengzhi();
                                if(zz > 0)
                                    dmap.get("zz").add(new Entry(tsize - 1 - z, zz));

                                int total = track.getTotal();
                                // The total follows the same rule: no point when it is zero or
                                // less.
                                if(total > 0) {
                                    dmap.get("total").add(new Entry(tsize - 1 - z, total));
                                }

                            }

                            // keys and names are parallel lists, where names.get(i) is the legend
                            // label of keys.get(i). Both must keep the same order and length.
                            ArrayList<String> keys = new ArrayList<>(Arrays.asList("total", "yw", "sx", "yy", "ey",
                                    "wl", "hx", "sw", "ls", "dl", "zz"));
                            ArrayList<String> names = new ArrayList<>(Arrays.asList("总分", "语文", "数学",
                                    "英语", "俄语", "物理", "化学", "生物", "历史", "地理", "政治") );
                            for(int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                // A key with no positive value in any track gets no data set and
                                // no legend entry.
                                if(dmap.get(key).size() > 0) {
                                    LineDataSet d = new LineDataSet(dmap.get(key), names.get(i));
                                    d.setLineWidth(2f);
                                    d.setCircleRadius(3f);
                                    // The colour follows the key position, not the number of sets
                                    // added. "zz", at position 10, wraps to 0 and shares the
                                    // total's colour, and a skipped key leaves its colour unused.
                                    int color = mColors[i % mColors.length];
                                    d.setColor(color);
                                    d.setCircleColor(color);
                                    dataSets.add(d);
                                }
                            }

                            final XAxis xax = mChart.getXAxis();
                            xax.setGranularity(1.0f); // 设置X轴步进值
                            xax.setAvoidFirstLastClipping(true); // 设置X轴位于图表左右两侧边缘的点是否可以绘制出显示
                            mChart.setExtraRightOffset(30.0f);
                            // The axis can ask for fractional or out-of-range positions while
                            // zoomed. Only whole values inside xLabels get text: 2.0 gives
                            // xLabels[2], while 2.5 or -1 give "".
                            xax.setValueFormatter(new IAxisValueFormatter() {
                                // 设置X轴显示的值
                                @Override
                                public String getFormattedValue(float value, AxisBase axis) {
                                    if(value >= 0 && value < xLabels.size()) {
                                        return (int)value == value ? xLabels.get((int) value) : "";
                                    } else {
                                        return "";
                                    }
                                }
                            });
                            LineData data = new LineData(dataSets);
                            // Stored only with the data sets built from it, so onValueSelected
                            // indexes the same list the chart's x positions came from.
                            allTracks = tracksList;

                            // setData alone does not redraw, so invalidate forces the chart to
                            // draw the new lines.
                            mChart.setData(data);
                            mChart.invalidate();
                        } catch(Exception e) {
                            Log.e("JECEPT", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure only logs, and the chart and allTracks keep what the
                // last success set.
                Log.e("ERROR", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the values read when getList ran, not values read again at send time.
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("atoken", atoken);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
}
