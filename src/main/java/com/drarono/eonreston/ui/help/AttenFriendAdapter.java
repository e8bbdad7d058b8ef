/*
 * Feeds a RecyclerView of followed friends: it inflates one row layout per holder and binds either
 * a fixed "add friend" entry or a user's avatar and nickname. The row count follows the list size,
 * and position 0 is always drawn as the add entry, so the list element at index 0 is never read
 * for display. Avatars load asynchronously through the shared ImageLoader singleton with the
 * application's image options.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.ui.SleepApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AttenFriendAdapter extends RecyclerView.Adapter<AttenFriendAdapter.AttenFriViewHolder> {
    private List<UserInfo> friends;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;

    public AttenFriendAdapter(List<UserInfo> friends, Context context) {
        this.friends = friends;
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public AttenFriViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_atten_friends, null);
        AttenFriViewHolder viewHolder = new AttenFriViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public void onBindViewHolder(AttenFriViewHolder viewHolder, int position) {
        // Position 0 ignores the list and uses fixed drawable and string resources; only this
        // branch hides the tag icon.
        if (position == 0) {
            viewHolder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
            viewHolder.tvName.setText(R.string.attention_friends);
            viewHolder.ivTag.setVisibility(View.GONE);
        } else {
            UserInfo user = friends.get(position);
            // An empty or null picUrl falls back to the bundled default icon instead of starting a
            // load.
            if (!TextUtils.isEmpty(user.picUrl)) {
                imageLoader.displayImage(user.picUrl, viewHolder.ivPhoto
                        , SleepApplication.getScreenManager().getImageOption());
            } else {
                viewHolder.ivPhoto.setImageResource(R.drawable.default_icon);
            }
            viewHolder.tvName.setText(user.nickname);
        }
    }

    /**
     * Looks up the three row views once, so binding does not repeat findViewById.
     */
    public class AttenFriViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView ivPhoto;
        private ImageView ivTag;

        public AttenFriViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tv_atten_friend_name);
            ivPhoto = (ImageView) v.findViewById(R.id.iv_atten_friend_pic);
            ivTag = (ImageView) v.findViewById(R.id.iv_atten_friend_tag);
        }
    }


}
