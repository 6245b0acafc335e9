/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.model.Conversation;

/**
 * Lists RongIM's conversations. The Uri (rong://&lt;package&gt;/conversationlist?&lt;type name&gt;=false&amp;...)
 * names the conversation types shown (all when it names none); setUri and onResume reload the list.
 */
public class ConversationListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private Uri uri;
    private ConversationListAdapter adapter;

    public void setUri(Uri uri) {
        this.uri = uri;
        if (adapter != null) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = onResolveAdapter(inflater.getContext());
        adapter.setOnPortraitItemClick(new ConversationListAdapter.OnPortraitItemClick() {
            @Override
            public void onPortraitItemClick(View v, UIConversation data) {
                ConversationListFragment.this.onPortraitItemClick(v, data);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refresh();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            refresh();
        }
    }

    /** The adapter of the list, asked once per view. */
    public ConversationListAdapter onResolveAdapter(Context context) {
        return new ConversationListAdapter(context);
    }

    /** A row tap: clears its unread count and opens the conversation. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        UIConversation conversation = adapter.getItem(position);
        conversation.setUnReadMessageCount(0);
        RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                conversation.getConversationTargetId(), conversation.getUIConversationTitle(), null);
    }

    /** A tap on a row's portrait; does nothing unless overridden. */
    public void onPortraitItemClick(View view, UIConversation conversation) {
    }

    private void refresh() {
        List<Conversation.ConversationType> types = new ArrayList<>();
        if (uri != null) {
            for (String name : uri.getQueryParameterNames()) {
                Conversation.ConversationType type = Conversation.ConversationType.fromName(name);
                if (type != null) {
                    types.add(type);
                }
            }
        }
        adapter.clear();
        for (Conversation conversation : RongIM.getInstance().getConversationList(
                types.toArray(new Conversation.ConversationType[0]))) {
            adapter.add(new UIConversation(conversation));
        }
        adapter.notifyDataSetChanged();
    }
}
