/*
 * Shows ChatMessage records from Realm results in a RecyclerView as chat bubbles. getItemViewType
 * sorts each message into one of four types, and onCreateViewHolder builds a holder whose
 * constructor applies that type's alignment, margin, color and check icon once. Binding then sets
 * only the message text and timestamp. RecyclerView reuses a holder only for the same view type,
 * so binding never has to reset styling. Size and order come straight from the RealmResults passed
 * in.
 */
package com.pellavo.paythunderexpress.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.util.DateUtils;

@SuppressWarnings("ALL")
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageViewHolder> {

    /**
     * Read from resources once in the constructor and rounded to whole pixels. Every holder uses
     * it as the gap on the side away from the bubble's alignment.
     */
    private final int bubbleMargin;
    private final int outgoingColor;
    private Context context;
    private io.realm.RealmResults<ChatMessage> messages;

    public ChatMessageAdapter(Context context, io.realm.RealmResults<ChatMessage> messages ) {
        this.messages = messages;
        this.context = context;
        this.outgoingColor = this.context.getResources().getColor(R.color.chat_outgoing_bubble);
        this.bubbleMargin = Math.round(this.context.getResources().getDimension(R.dimen.chat_single_margin));
    }

    public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView timestamp;
        private final TextView message;
        private final CardView cardView;

        public ChatMessageViewHolder(View view, int viewType) {
            super(view);
            this.timestamp = (TextView) view.findViewById(R.id.timestamp);
            this.message = (TextView) view.findViewById(R.id.message);
            this.cardView = (CardView) view.findViewById(R.id.card_view);

            // The cast requires card_view to sit directly inside a RelativeLayout. Type 3 keeps
            // the default alignment and background and gets only a right margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.cardView.getLayoutParams();
            switch (viewType) {
                case 3:
                    params.rightMargin = bubbleMargin;
                    break;
                // Outgoing types 0 to 2 all align right and use outgoingColor. Types 1 and 2 also
                // draw a single or a double check after the timestamp, with 4 pixels of padding.
                case 0:
                    params.leftMargin = bubbleMargin;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    this.cardView.setCardBackgroundColor(outgoingColor);
                    break;
                case 1:
                    params.leftMargin = bubbleMargin;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    this.cardView.setCardBackgroundColor(outgoingColor);
                    this.timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_24dp, 0);
                    this.timestamp.setCompoundDrawablePadding(4);
                    break;
                case 2:
                    params.leftMargin = bubbleMargin;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    this.cardView.setCardBackgroundColor(outgoingColor);
                    this.timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_double_check_24dp, 0);
                    this.timestamp.setCompoundDrawablePadding(4);
                    break;

            }
        }
    }

    public ChatMessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_message, parent, false);
        return new ChatMessageViewHolder(view, viewType);
    }

    // 0 = outgoing, 1 = outgoing sent, 2 = outgoing delivered, 3 = incoming
    @Override
    public int getItemViewType(int position) {
        // Example traces: not mine gives 3. Mine and not sent gives 0, whatever isDelivered says.
        // Mine, sent and not delivered gives 1. Mine, sent and delivered gives 2.
        ChatMessage message = messages.get(position);
        return message.isMine()
                ? message.isSent()
                ? message.isDelivered()
                ? 2
                : 1
                : 0
                : 3;
    }

    public void bindMessageViewHolder(ChatMessageViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.message.setText(message.getMessage());
        // The timestamp goes through DateUtils.formatShortDate, the same formatter the chat user
        // list uses for its dates.
        holder.timestamp.setText(DateUtils.formatShortDate(message.getTimestamp()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        bindMessageViewHolder(holder, position);
    }
}
