/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/**
 * The chat screen: the conversation's messages, a text box with a send button and the plugin bar. The conversation
 * is the one in the host activity's Uri, as RongIM.startConversation builds it:
 * rong://&lt;package&gt;/conversation/&lt;type name&gt;?targetId=..&amp;title=..
 */
public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private MessageListAdapter adapter;
    private ListView listView;
    private RongExtension extension;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        readConversation();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(context);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = onResolveAdapter(context);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(context);
        input.setHint("请输入消息");
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.isEmpty() || conversationType == null) {
                    return;
                }
                RongIM.getInstance().sendMessage(conversationType, targetId, TextMessage.obtain(text));
                input.setText("");
                refresh();
            }
        });
        inputRow.addView(send);
        root.addView(inputRow);

        extension = new RongExtension(context);
        extension.setFragment(this);
        extension.setOnMessageSent(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        if (conversationType != null) {
            extension.setConversation(conversationType, targetId);
        }
        root.addView(extension);
        refresh();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            refresh();
        }
    }

    /** Results of activities started by the plugins (from this fragment) go to the plugin bar. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (extension != null) {
            extension.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The adapter of the message list, asked once per view. */
    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    private void readConversation() {
        Uri uri = getActivity() == null || getActivity().getIntent() == null ? null : getActivity().getIntent().getData();
        if (uri == null || uri.getLastPathSegment() == null) {
            return;
        }
        conversationType = Conversation.ConversationType.fromName(uri.getLastPathSegment());
        targetId = uri.getQueryParameter("targetId");
        if (targetId == null) {
            conversationType = null;
        }
    }

    private void refresh() {
        adapter.clear();
        if (conversationType != null) {
            for (UIMessage message : RongIM.getInstance().getMessages(conversationType, targetId)) {
                adapter.add(message);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
