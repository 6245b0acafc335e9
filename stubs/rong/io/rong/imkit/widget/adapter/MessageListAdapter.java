/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;

/** Rows of the chat screen: the message text and, for picture and location messages, the picture. */
public class MessageListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<UIMessage> items = new ArrayList<>();

    private static final class Holder {
        TextView text;
        ImageView picture;
    }

    public MessageListAdapter(Context context) {
        this.mContext = context;
    }

    public void add(UIMessage message) {
        items.add(message);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UIMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        Holder holder = new Holder();
        holder.text = new TextView(context);
        holder.picture = new ImageView(context);
        holder.picture.setAdjustViewBounds(true);
        holder.picture.setMaxHeight(pad * 16);
        row.addView(holder.text);
        row.addView(holder.picture);
        row.setTag(holder);
        return row;
    }

    /**
     * Shows only the content's toString() text and, for image and location messages, the local
     * picture; the real IMKit adapter draws each row through the message type's item provider,
     * with the sender's portrait, name and time.
     */
    protected void bindView(View v, int position, UIMessage data) {
        Holder holder = (Holder) v.getTag();
        holder.text.setText(data.getContent() == null ? "" : data.getContent().toString());
        Uri picture = null;
        if (data.getContent() instanceof ImageMessage) {
            picture = ((ImageMessage) data.getContent()).getLocalUri();
        } else if (data.getContent() instanceof LocationMessage) {
            picture = ((LocationMessage) data.getContent()).getImgUri();
        }
        holder.picture.setImageURI(picture);
        holder.picture.setVisibility(picture == null ? View.GONE : View.VISIBLE);
    }
}
