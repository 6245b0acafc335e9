/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/** An avatar view: shows the default picture, then the picture at the url (loaded with Glide). */
public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** url may be null (the default picture only); defaultResId 0 means no default picture. */
    public void setAvatar(String url, int defaultResId) {
        setAvatar(url == null || url.isEmpty() ? null : Uri.parse(url), defaultResId);
    }

    public void setAvatar(Uri uri, int defaultResId) {
        Glide.with(this).clear(this);
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        } else {
            setImageDrawable(null);
        }
        if (uri != null) {
            RequestOptions options = defaultResId == 0 ? new RequestOptions()
                    : new RequestOptions().placeholder(defaultResId).error(defaultResId);
            Glide.with(this).load(uri).apply(options).into(this);
        }
    }
}
