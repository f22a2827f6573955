/*
 * An Android screen for entering one set of scores: the user picks a date that is not in the
 * future, types an optional comment and whole-number marks in up to ten fields, then submits from
 * the menu. onCreate binds the views, opens the "jz" preferences and a Volley queue, and seeds the
 * picker's start date with today. The date listener fills track_time; the submit handler checks
 * that a date exists and that at least one mark parses, then POSTs the form. A reply whose
 * "result" is "ok" closes the screen and sends a local "refTrack" broadcast; any other reply shows
 * its "errmsg" or a generic failure toast.
 */
package com.example.meng.videolive.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddTrackActivity
    extends AppCompatActivity
    implements View.OnClickListener, MenuItem.OnMenuItemClickListener
{

	private static final String TAG  = "ADD_TRACK_ACTIVITY";

	private Button trackTimeButton;

	/**
	 * Stays empty until a date is picked, and submission is refused while it is empty.
	 */
	private String track_time = "";

	private String comment;

	private EditText trackComment;

	private EditText yw,sx,yy,ey,wl,hx,sw,ls,dl,zz;

	private Calendar cal;

	/**
	 * Set to today by getDate and used only as the date picker's first selection; month is
	 * zero-based, as Calendar returns it.
	 */
	private int year, month, day;

	private SharedPreferences sp;

	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_track);
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setTitle("添加成绩");
			bar.setDisplayHomeAsUpEnabled(true);
		}

		// The uid and token are read from these preferences only when the request body is built,
		// not here.
		sp = getSharedPreferences("jz", MODE_PRIVATE);
		requestQueue = Volley.newRequestQueue(getApplicationContext());

		trackTimeButton = (Button)findViewById(R.id.add_track_time);
		trackTimeButton.setOnClickListener(this);

		trackComment = (EditText)findViewById(R.id.add_track_comment);
		yw = (EditText)findViewById(R.id.add_yuwen);
		sx = (EditText)findViewById(R.id.add_shuxue);
		yy = (EditText)findViewById(R.id.add_yingyu);
		ey = (EditText)findViewById(R.id.add_eyu);
		wl = (EditText)findViewById(R.id.add_wuli);
		hx = (EditText)findViewById(R.id.add_huaxue);
		sw = (EditText)findViewById(R.id.add_shengwu);
		ls = (EditText)findViewById(R.id.add_lishi);
		dl = (EditText)findViewById(R.id.add_dili);
		zz = (EditText)findViewById(R.id.add_zhengzhi);

		// Must run before the date button can be used, or the picker would open at year 0, month
		// 0, day 0.
		getDate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.submit_add_track_menu, menu);
		// This menu item's clicks go to onMenuItemClick rather than onOptionsItemSelected.
		submitTrack = menu.findItem(R.id.action_submit_track);
		submitTrack.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	private MenuItem submitTrack;

	private void getDate()
	{

		cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch(item.getItemId()) {
			case R.id.action_submit_track:
				if(TextUtils.isEmpty(track_time)) {
					Toast
					    .makeText(getApplicationContext(), "请选择正确时间", Toast.LENGTH_SHORT)
					    .show();
					break;
				}
				comment = trackComment.getText().toString();
				comment = comment.trim();
				// Declared final because the anonymous request's getParams adds to the same map
				// when the request is sent.
				final Map<String, String> map = new HashMap<>();

				boolean has_mark = false;

				// Each block adds one subject only if its text parses as an int; empty text,
				// letters, spaces or values beyond int range throw and that subject is skipped.
				// For example, "090" is sent as "90", and " 90" is skipped.
				try{
					int yw_mark = Integer.parseInt(yw.getText().toString());
					map.put("yuwen",""+yw_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int sx_mark = Integer.parseInt(sx.getText().toString());
					map.put("shuxue",""+sx_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int yy_mark = Integer.parseInt(yy.getText().toString());
					map.put("yingyu",""+yy_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int ey_mark = Integer.parseInt(ey.getText().toString());
					map.put("eyu",""+ey_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int wl_mark = Integer.parseInt(wl.getText().toString());
					map.put("wuli",""+wl_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int hx_mark = Integer.parseInt(hx.getText().toString());
					map.put("huaxue",""+hx_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int sw_mark = Integer.parseInt(sw.getText().toString());
					map.put("shengwu",""+sw_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int ls_mark = Integer.parseInt(ls.getText().toString());
					map.put("lishi",""+ls_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int dl_mark = Integer.parseInt(dl.getText().toString());
					map.put("dili",""+dl_mark);
					has_mark = true;
				}catch(Exception e){}

				try{
					int zz_mark = Integer.parseInt(zz.getText().toString());
					map.put("zhengzhi",""+zz_mark);
					has_mark = true;
				}catch(Exception e){}

				// Stops here when every field was blank or unparseable, so the comment and date
				// alone are never sent.
				if(!has_mark){
					Toast.makeText(getApplicationContext(),"请至少填写一科分数",Toast.LENGTH_SHORT).show();
					break;
				}
				StringRequest stringRequest = new StringRequest(
				    Request.Method.POST, "https://www.scores.example/track/add",
				    new Response.Listener<String>() {
					@Override
					public void onResponse(String response)
					{
						JSONObject jo = null;
						try
						{
							jo = new JSONObject(response);
						}
						catch(Exception e)
						{
							Toast
							    .makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT)
							    .show();
							return;
						}
						// getString throws if "result" is missing; the catch below then tries
						// "errmsg" and falls back to the generic failure toast.
						try
						{
							if(jo.getString("result").equals("ok"))
							{
								Toast
								    .makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT)
								    .show();
								// The screen is finished first, and the "refTrack" broadcast then
								// tells local receivers that a new entry exists.
								finish();
								Intent intent = new Intent("refTrack");
								LocalBroadcastManager.getInstance(getApplicationContext())
								    .sendBroadcast(intent);
							}
							else
							{
								Toast
								    .makeText(
								         getApplicationContext(), jo.getString("errmsg"),
								         Toast.LENGTH_SHORT)
								    .show();
							}
						}catch(Exception e){
							try
							{
								Toast.makeText(getApplicationContext(),jo.getString("errmsg"),Toast.LENGTH_SHORT).show();
							}catch(Exception e1)
							{
								Toast.makeText(getApplicationContext(),"添加失败",Toast.LENGTH_SHORT).show();
							}
						}
					}
				},
				    new Response.ErrorListener() {
					// Network failures, timeouts and HTTP error statuses all end here with the
					// same failure toast.
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Toast
						    .makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT)
						    .show();
					}
				})
				{
				  @Override
				  protected Map<String, String> getParams()
				  {
					  // Volley calls this when it builds the POST body; missing preferences give
					  // uid "0" and token "default".
					  map.put("uid", sp.getString("uid", "0"));
					  map.put("atoken", sp.getString("token", "default"));
					  map.put("comment", comment);
					  map.put("test_time", track_time);
					  return map;
				  }
				};
				requestQueue.add(stringRequest);
				break;

			default:
				break;
		}
		// Returning false leaves the click unconsumed, so normal menu handling still goes ahead.
		return false;
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId()) {
			case R.id.add_track_time:
				DatePickerDialog.OnDateSetListener listener =
				    new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(
					    DatePicker datePicker, int year, int month, int day)
					{
						// The picker gives a zero-based month, so 0 means the first month.
						++month;
						// The month is padded to two digits but the day is not, so picker values
						// month 2 and day 5 give "…-03-5".
						track_time = year + "-" + ((month < 10) ? ("0" + month) : month) + "-" + day;
						trackTimeButton.setText(track_time);
					}
				};
				DatePickerDialog dd = new DatePickerDialog(
				    this, DatePickerDialog.THEME_HOLO_LIGHT, listener, year, month, day);
				// Caps the picker at the current moment, so a future date can't be chosen.
				dd.getDatePicker().setMaxDate(new Date().getTime());
				dd.show();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the queue's dispatchers so requests still waiting are not carried out after the
		// screen is gone.
		requestQueue.stop();
	}
}
