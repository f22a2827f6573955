/*
 * Shows a tabbed pager whose pages PagerAdapter builds from the "grades" string saved in the "jz"
 * preferences, with a PagerSlidingTabStrip bound to the ViewPager as its tab row. onCreate
 * inflates the layout, sets up the action bar, wires the adapter and the tab strip, and then calls
 * setTabsValue to style the strip.
 */
package com.example.meng.videolive.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.example.meng.videolive.R;
import com.example.meng.videolive.adapter.PagerAdapter;

public class LivesActivity extends AppCompatActivity {
    private static final String TAG = "LIVES_ACTIVITY";
    private PagerSlidingTabStrip mPagerSlidingTabStrip = null;
    private RecyclerView mRecyclerView;
    private ViewPager viewPager = null;
    private View mView;
    private DisplayMetrics dm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.lives);
        ActionBar bar = getSupportActionBar();
        if (bar != null){
            bar.setTitle("课程列表");
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // The strip must be looked up here, before setTabsValue runs, because that method uses it
        // straight away.
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_host);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        if (viewPager != null) {
            SharedPreferences sp = getSharedPreferences("jz", Context.MODE_PRIVATE);
            // A missing key gives an empty string, which is passed to PagerAdapter unchanged.
            String grades = sp.getString("grades","");
            viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(),grades));
            viewPager.setOffscreenPageLimit(0);
            // The strip takes its tabs from the pager's adapter, so the adapter has to be set
            // first.
            mPagerSlidingTabStrip.setViewPager(viewPager);
        }

        setTabsValue();

    }
    private void setTabsValue() {
        // 获取屏幕参数
        dm = getResources().getDisplayMetrics();
        //设置Tab的分割线是透明的  -  分割线间距
        mPagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
        mPagerSlidingTabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        // 设置Tab Indicator的高度 - 间距
        mPagerSlidingTabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        // 设置Tab标题文字的大小
        mPagerSlidingTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm));
        // 设置Tab Indicator的颜色
        mPagerSlidingTabStrip.setIndicatorColor(Color.parseColor("#45c01a"));
        // 取消点击Tab时的背景色
        mPagerSlidingTabStrip.setTabBackground(0);
    }
}
