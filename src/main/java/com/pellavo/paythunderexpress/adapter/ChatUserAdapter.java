/*
 * Shows ChatUser records from Realm results as chat-list rows. Each row shows the name, the last
 * message, the last interaction date and a circular picture. getItemViewType chooses between two
 * types from the last message's notified flag, and the holder constructor makes the name bold for
 * type 1. Binding fills the text and loads the picture whose URL is read from default
 * SharedPreferences under the user's name. Tapping a row opens ChatActivity for that user.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.ChatActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.ChatUser;
import com.pellavo.paythunderexpress.transformation.CropCircleTransformation;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.RetrofitFactory;

@SuppressWarnings("ALL")
public class ChatUserAdapter extends RecyclerView.Adapter<ChatUserAdapter.ChatUserViewHolder> {

    private final io.realm.RealmResults<ChatUser> users;
    private final SharedPreferences preferences;
    private Context context;

    public class ChatUserViewHolder extends RecyclerView.ViewHolder {
        private final TextView userName;
        private final TextView lastMessage;
        private final ImageView picture;
        private final TextView lastInteraction;

        public ChatUserViewHolder(View view, int viewType) {
            super(view);
            this.userName = (TextView) view.findViewById(R.id.user);
            this.lastMessage = (TextView) view.findViewById(R.id.message);
            this.picture = (ImageView) view.findViewById(R.id.picture);
            this.lastInteraction = (TextView) view.findViewById(R.id.lastInteraction);
            // Styling is fixed here per view type, so recycled holders never need the typeface
            // reset.
            if (viewType == 1) {
                this.userName.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // The user is resolved at click time through getLayoutPosition, so the tap follows the
            // row's current place in the results. ChatActivity receives the name under the "user"
            // extra.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("user", users.get(getLayoutPosition()).getName());
                    context.startActivity(intent);
                }
            });
        }
    }

    public ChatUserAdapter(Context context, io.realm.RealmResults<ChatUser> users ) {
        this.users = users;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public ChatUserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat, parent, false);
        return new ChatUserViewHolder(view, viewType);
    }

    // 1 = last message notified, 2 = not notified
    @Override
    public int getItemViewType(int position) {
        // Notified gives 1 and not notified gives 2. Every user must have a non-null last message,
        // or this throws NullPointerException.
        return this.users.get(position).getLastChatMessage().isNotified()
                ? 1
                : 2;
    }

    public void bindUserViewHolder(ChatUserViewHolder holder, int position) {
        ChatUser user = users.get(position);
        holder.userName.setText(user.getName());
        holder.lastMessage.setText(user.getLastChatMessage().getMessage());
        holder.lastInteraction.setText(DateUtils.formatShortDate(user.getLastInteraction()));
        // The picture URL comes from SharedPreferences keyed by the user's name. Whatever
        // readPreference returns goes straight to Glide, and the placeholder stays until a load
        // succeeds.
        String picture = RetrofitFactory.readPreference(this.preferences, user.getName());
        // The circle crop runs as a Glide transformation. DiskCacheStrategy.ALL caches both the
        // source image and the transformed result.
        Glide.with(this.context)
                .load(picture)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new CropCircleTransformation(context)})
                .placeholder(R.drawable.ic_person_outline_24dp)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .crossFade()
                .into(holder.picture);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public ChatUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatUserViewHolder holder, int position) {
        bindUserViewHolder(holder, position);
    }
}
