/*
 * Turns a comma-separated grades string into ViewPager pages. The constructor keeps each non-empty
 * name in order, and getItem builds a LiveFragment whose address is the session list for that
 * grade, with the name URL-encoded as UTF-8.
 */
package com.example.meng.videolive.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.meng.videolive.ui.LiveFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One LiveFragment page for each comma-separated grade name in grades, titled with the name.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private List<String> titles = new ArrayList<>();

    public PagerAdapter(FragmentManager fm, String grades) {
        super(fm);
        for (String name : grades.split(",")) {
            // "".split(",") gives one empty string, which this test drops, so an empty grades
            // string gives zero pages. "a,,b" gives two pages.
            if (name.length() > 0) {
                titles.add(name);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return LiveFragment.newInstance("https://www.videolive-service.example/session/mobile_slist?grade="
                    + URLEncoder.encode(titles.get(position), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
