/*
 * Lists live rooms in a pull-to-refresh RecyclerView and sends a tapped room either to payment or
 * to its detail page. Each refresh posts a runnable that asks NetworkRequest for the rooms at
 * mRequestUrl, taken from the fragment argument. mSubChannelListener then clears and refills
 * mRoomInfos and notifies mAdapter. A tap requests that room's stream info, and mStreamUrlListener
 * decides by status and price. An unpaid room with a price opens a confirm dialog that fetches
 * order fields from the server and sends a WeChat PayReq, while a paid room opens
 * LiveDetailActivity with the room's extras.
 */
package com.example.meng.videolive.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.adapter.RoomInfoAdapter;
import com.example.meng.videolive.bean.RoomInfo;
import com.example.meng.videolive.listener.NetworkRequest;
import com.example.meng.videolive.listener.RequestStreamUrlListener;
import com.example.meng.videolive.listener.RequestSubChannelListener;
import com.example.meng.videolive.model.NetworkRequestImpl;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment{

    /**
     * This is the Bundle key under which newInstance stores the request url that onCreate reads
     * back into mRequestUrl.
     */
    public static final String ARGUMENT = "argument";

    private static final String TAG = "LIVE_FRAGMENT";

    private RecyclerView mRecyclerView;
    private RoomInfoAdapter mAdapter;
    /**
     * Holds the current rooms; tap positions and the stream listener's position argument both
     * index into this list.
     */
    private List<RoomInfo> mRoomInfos;
    private PtrClassicFrameLayout mptrClassicFrameLayout;

    private NetworkRequest mNetworkRequest;//网络请求
    private String mRequestUrl;
    private View mView;

    /**
     * Created when the user confirms the first payment dialog, then used by the response handler
     * to send the PayReq; it is null until then.
     */
    private IWXAPI api;
    /** Created on the first payment request and reused for later ones; stopped in onDestroy. */
    private RequestQueue requestQueue;
    /**
     * The package versionCode, sent as vcode with each payment request; if the lookup fails it
     * keeps its previous value, or 0.
     */
    private int versionCode = 0;
    /**
     *
     * 获取上游推流地址的监听器
     */
    private RequestStreamUrlListener mStreamUrlListener = new RequestStreamUrlListener() {
        // position is the tapped index into mRoomInfos, and the other values come from the server.
        // Status 0 with a positive price starts payment, status 1 opens the detail page, and
        // anything else shows a failure toast. The dialog title shows price in hundredths: 1990 is
        // rendered as 19.9元.
        @Override
        public void onSuccess(int id, int status, String url, int price, String expire, int cf_id, String sname,int online, String ssid, int position) {
            // 根据观看权限选择不同的方式
            // 权限为未购买 且 价格为大于0 则进行微信的支付
            if(status == 0 && price > 0) {
                    // 定义新对话框
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
                    // 设置描述信息
                    confirmDialog.setMessage("确认支付吗？支付后可观看至"+expire);
                    // 设置标题
                    confirmDialog.setTitle("需要支付"+Math.round(price)/(float)100+"元进行观看");
                    // 设置确认按钮
                    confirmDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissed first, so the dialog closes whether WeChat turns out to be
                            // missing or the request goes ahead.
                            dialog.dismiss();
                            // 创建微信对象
                            api = WXAPIFactory.createWXAPI(getContext(), null);
                            // 进行微信注册
                            api.registerApp("WECHAT_APP_ID");
                            // 获取是否安装微信
                            boolean isPayWX = api.isWXAppInstalled();
                            // 没有安装则提示 并返回
                            if(!isPayWX) {
                                // Without WeChat installed, no order request is sent.
                                Toast.makeText(getContext(), "请先安装微信", Toast.LENGTH_SHORT).show();
                            } else {// 进行微信支付
                                // 需要从后台拿这些数据
                                String url = "https://www.videolive-service.example/session/test_pay";
                                // 获取本地存储
                                SharedPreferences sp = getContext().getSharedPreferences("jz", Context.MODE_PRIVATE);
                                // uid falls back to the literal "默认值" and token to "default" when
                                // nothing is stored.
                                final String uid = sp.getString("uid","默认值");
                                final String atoken = sp.getString("token","default");
                                //先获取当前软件版本
                                try {
                                    // Looks up this app's own package; a failure is only logged
                                    // and leaves versionCode as it was.
                                    PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                                    versionCode = pi.versionCode;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Created once and reused by later payments in this fragment;
                                    // onDestroy stops it only if it exists.
                                    if (requestQueue == null) {
                                        requestQueue = Volley.newRequestQueue(getContext());
                                    }
                                    // The server's JSON reply carries either retcode and retmsg
                                    // for an error, or the fields of a WeChat PayReq.
                                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        // A body that is not JSON throws JSONException and
                                                        // ends in the generic failure toast below.
                                                        final JSONObject json = new JSONObject(response);
                                                        // Any response that contains retcode is treated as
                                                        // an error and its retmsg is shown. If retmsg is
                                                        // absent, getString throws and the generic toast
                                                        // appears instead.
                                                        if (json == null || json.has("retcode")) {
                                                            Log.d("PAY_GET", "返回错误" + json.getString("retmsg"));
                                                            Toast.makeText(getContext(), "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // A same_grade value other than 1 asks for a second
                                                            // confirmation before paying. When the key is absent
                                                            // or equals 1, the else branch sends the payment at
                                                            // once.
                                                            if(json.has("same_grade") && (json.getInt("same_grade") != 1)){
                                                                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());

                                                                // 设置描述信息
                                                                confirmDialog.setMessage("选择的不是您所在的年级，确认支付么？");
                                                                // 设置标题
                                                                confirmDialog.setTitle("年级不一致！");
                                                                // 设置确认按钮
                                                                confirmDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        // 发送支付请求
                                                                        try {
                                                                            PayReq request = new PayReq();
                                                                            // The json captured from the response is read only
                                                                            // when the user confirms, so the order fields are
                                                                            // the ones the server sent.
                                                                            request.appId = json.getString("appid");
                                                                            request.partnerId = json.getString("mch_id");
                                                                            request.prepayId = json.getString("prepay_id");
                                                                            request.nonceStr = json.getString("nonce_str");
                                                                            request.timeStamp = json.getString("timestamp");
                                                                            // packageValue is fixed rather than read from the
                                                                            // response. The other six fields must all be
                                                                            // present, or the catch shows the failure toast and
                                                                            // nothing is sent.
                                                                            request.packageValue = "Sign=WXPay";
                                                                            request.sign = json.getString("sign");
                                                                            // 在支付之前，如果应用没有注册到微信，应该先调用 IWXMsg.registerApp 将应用注册到微信
                                                                            api.sendReq(request);
                                                                        } catch (JSONException e) {
                                                                            Log.e("JECEPT1", e.toString());
                                                                            Toast.makeText(getContext(), "调起支付失败,请您重试", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                                // Cancelling only closes the dialog; no payment
                                                                // request is sent.
                                                                confirmDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });

                                                                // 生成并显示
                                                                AlertDialog f = confirmDialog.create();
                                                                f.show();
                                                            }
                                                            else{
                                                                // 发送支付请求
                                                                PayReq request = new PayReq();
                                                                // Uses the same field mapping as the grade-mismatch
                                                                // branch; a missing key throws to the outer catch
                                                                // and its failure toast.
                                                                request.appId = json.getString("appid");
                                                                request.partnerId = json.getString("mch_id");
                                                                request.prepayId = json.getString("prepay_id");
                                                                request.nonceStr = json.getString("nonce_str");
                                                                request.timeStamp = json.getString("timestamp");
                                                                request.packageValue = "Sign=WXPay";
                                                                request.sign = json.getString("sign");
                                                                // 在支付之前，如果应用没有注册到微信，应该先调用 IWXMsg.registerApp 将应用注册到微信
                                                                api.sendReq(request);
                                                            }
                                                        }

                                                    } catch (JSONException e) {
                                                        Log.e("JECEPT", e.toString());
                                                        Toast.makeText(getContext(), "调起支付失败,请您重试", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network or HTTP errors only notify the user; no
                                            // retry is made.
                                            Toast.makeText(getContext(), "调起支付失败,请您重试", Toast.LENGTH_SHORT).show();
                                            Log.e("ERROR", error.getMessage(), error);
                                        }
                                    }) {
                                        // Read by Volley when it builds the body. sid is the room
                                        // id passed to onSuccess, and vcode is versionCode as
                                        // looked up just before.
                                        protected Map<String, String> getParams() {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("uid", uid);
                                            map.put("atoken", atoken);
                                            map.put("sid", id + "");
                                            map.put("vcode", versionCode+"");

                                            return map;
                                        }
                                    };
                                    //添加到队列中，开始请求
                                    requestQueue.add(stringRequest);
                                } catch (Exception e) {
                                    // Catches failures while building or queueing the request and
                                    // shows the exception message to the user.
                                    Log.e("PAY_GET", "异常：" + e.getMessage());
                                    Toast.makeText(getContext(), "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    });

                    // Declining the first dialog skips both the WeChat setup and the order
                    // request.
                    confirmDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // 生成并显示
                    AlertDialog f = confirmDialog.create();
                    f.show();

            }  // status返回为1 说明已经支付
            else if(status == 1) {
                //跳转页面
                Intent intent = new Intent(getActivity(), LiveDetailActivity.class);
                // These are the keys LiveDetailActivity reads in onCreate. PRICE, PRICEDESC,
                // CLASSTIME and CLASSDESC come from the room at position in mRoomInfos, not from
                // the server response.
                intent.putExtra("PATH", url);
                intent.putExtra("ROOM_ID",id);
                intent.putExtra("SNAME", sname);
                intent.putExtra("CFID",cf_id);
                intent.putExtra("SSID",ssid);
                intent.putExtra("ONLINE",online);
                intent.putExtra("PRICE",mRoomInfos.get(position).getPrice());
                intent.putExtra("PRICEDESC",mRoomInfos.get(position).getPrice_desc());
                intent.putExtra("CLASSTIME",mRoomInfos.get(position).getClass_time());
                intent.putExtra("CLASSDESC",mRoomInfos.get(position).getClass_desc());
                startActivity(intent);
            } else {
                // Reached for any status other than 0 or 1, and for status 0 with a price of 0 or
                // less.
                Toast.makeText(getContext(), "获取支付信息失败,请重试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError() {
            // Shown when the stream info request fails; nothing else changes.
            Toast.makeText(getContext(), "获取信息失败,请重试", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onErrorResponse: requestStreamPath fail");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; without them mRequestUrl stays null and is passed as it
        // is to getSubChannel.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mRequestUrl = bundle.getString(ARGUMENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // requestQueue exists only after a confirmed payment, hence the null check.
            requestQueue.stop();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in mView, so setup and the first automatic refresh run once
        // per fragment instance rather than each time the view is recreated.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_live, container, false);
            init(mView);
            setAdapter();
            setPtrHandler();
            mptrClassicFrameLayout.autoRefresh(true);
        }
        // A cached view may still be attached to the container it was last returned to. Android
        // refuses to add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup)mView.getParent();
        if(parent != null){
            parent.removeView(mView);
        }
        return mView;
    }
    private void init(View view) {
        // Must exist before the adapter's click listener, which calls it on every tap.
        mNetworkRequest = new NetworkRequestImpl(getContext());

        mptrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.store_house_ptr_frame);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.store_house_ptr_rv);

        mRoomInfos = new ArrayList<>();
        mAdapter = new RoomInfoAdapter(getContext(), mRoomInfos);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //设置recyclerview的点击事件
        mAdapter.setOnItemClickListener(new RoomInfoAdapter.OnItemClickListener() {
            // Each tap passes the room id twice and the session id twice, plus cf_id, sname,
            // online and the tap position, which the listener uses to look the room up again in
            // mRoomInfos.
            @Override
            public void onItemClick(View view, int position) {
                //获取推流地址
                mNetworkRequest.getBaiduStreamUrl(mRoomInfos.get(position).getId(),mRoomInfos.get(position).getSessionId(),
                        mRoomInfos.get(position).getId(),mRoomInfos.get(position).getCf_id(),
                        mRoomInfos.get(position).getSname(),mRoomInfos.get(position).getOnline(),
                        mRoomInfos.get(position).getSessionId(), position,
                        mStreamUrlListener);

            }

            // Long presses do nothing.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    private void setAdapter() {
        // mAdapter is built in init, which must run first.
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setPtrHandler() {
        mptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            // Allows a pull only when the content cannot scroll further up, as PtrDefaultHandler
            // judges it.
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Posts the request to the frame's message queue instead of running it inside the
                // refresh callback.
                mptrClassicFrameLayout.post(runnable);
            }
        });
    }

    private Runnable runnable = new Runnable() {
        // Runs on the main thread through post; the result arrives in mSubChannelListener.
        @Override
        public void run() {
            //请求子频道数据
            mNetworkRequest.getSubChannel(mRequestUrl, mSubChannelListener);
        }
    };


    //获取subchannel中信息的监听器
    private RequestSubChannelListener mSubChannelListener = new RequestSubChannelListener() {
        @Override
        public void onSuccess(List<RoomInfo> roomInfos) {
            // The list is cleared before refilling so that a refresh replaces rooms rather than
            // appending them; an empty result leaves the list empty.
            mRoomInfos.clear();
            for (int i=0;i<roomInfos.size();++i) {
                RoomInfo ri = roomInfos.get(i);
                // Every room gets the same image url, and its sname as nickname, before it is
                // displayed.
                ri.setRoomSrc("http://cdn.videolive-service.example/test_logo.png");
                ri.setNickname(ri.getSname());
                mRoomInfos.add(ri);
            }

            mAdapter.notifyDataSetChanged();
            // Ends the refresh header once the rows have been updated.
            mptrClassicFrameLayout.refreshComplete();
        }

        @Override
        public void onError() {
            // The old rows stay on failure, since mRoomInfos is not cleared here.
            Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
            //没有数据的时候，这一行应该也要写上
            mptrClassicFrameLayout.refreshComplete();
        }
    };
    /**
     * Stores argument in the arguments Bundle, which onCreate reads back into mRequestUrl.
     */
    public static LiveFragment newInstance(String argument) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT, argument);
        LiveFragment liveFragment = new LiveFragment();
        liveFragment.setArguments(bundle);
        return liveFragment;
    }
}
