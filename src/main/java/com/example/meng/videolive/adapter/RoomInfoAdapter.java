/*
 * Feeds a RecyclerView with room rows. Each row shows a RoomInfo's image, nickname, audience
 * count, price text and class time. Clicks and long clicks go to one optional listener, together
 * with the row's position at the moment of the click. Images load through a Volley ImageLoader
 * whose cache is a HashMap owned by the adapter, so a bitmap fetched once is reused for the same
 * URL for as long as this adapter exists.
 */
package com.example.meng.videolive.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.example.meng.videolive.R;
import com.example.meng.videolive.bean.RoomInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of room_item for the rooms of a sub-channel. The list is the caller's own, shown as it is
 * when notified.
 */
public class RoomInfoAdapter extends RecyclerView.Adapter<RoomInfoAdapter.ViewHolder> {
    private Context mContext;
    private List<RoomInfo> mRoomInfos;
    private ImageLoader mImageLoader;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RoomInfoAdapter(Context context, List<RoomInfo> roomInfos) {
        mContext = context;
        mRoomInfos = roomInfos;
        // Nothing is ever removed from this map, so every distinct image URL's bitmap stays in
        // memory until the adapter itself is dropped.
        final Map<String, Bitmap> cache = new HashMap<>();
        // Each adapter makes its own request queue for images, separate from any other queue in
        // the app.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.room_item, parent, false);
        // The holder is final so the listeners can ask it for getAdapterPosition at click time
        // instead of capturing a position at creation. While the row is being removed this gives
        // RecyclerView.NO_POSITION (-1), and that value is what the listener receives.
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read on every click, so a listener set after the rows were
                // created still takes effect.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RoomInfo roomInfo = mRoomInfos.get(position);
        // roomSrc and nickname are filled only through their setters, so a row shows them only
        // after the caller has set them.
        holder.img.setImageUrl(roomInfo.getRoomSrc(), mImageLoader);
        holder.nickname.setText(roomInfo.getNickname());
        // The count is shown with a suffix: 12 becomes "12位观众".
        holder.online.setText(roomInfo.getOnline() + "位观众");
        holder.price.setText(roomInfo.getPrice_desc());
        holder.time.setText(roomInfo.getClass_time());
    }

    @Override
    public int getItemCount() {
        return mRoomInfos.size();
    }

    /**
     * Holds the row's five views, looked up once when the row is created and reused on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView img;
        TextView nickname;
        TextView online;
        TextView price;
        TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            img = (NetworkImageView) itemView.findViewById(R.id.room_img);
            nickname = (TextView) itemView.findViewById(R.id.room_nickname);
            online = (TextView) itemView.findViewById(R.id.room_online);
            price = (TextView) itemView.findViewById(R.id.room_price);
            time = (TextView) itemView.findViewById(R.id.room_time);
        }
    }
}
