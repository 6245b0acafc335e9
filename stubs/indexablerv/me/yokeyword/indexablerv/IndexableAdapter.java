/*
 * Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which is not served here: a small working list that
 * shows the header adapters' rows, then the entities grouped and sorted by index letter (pinyin initial for Chinese,
 * via pinyin4j), with a title row per group. Only the members the app calls.
 */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** The content of an IndexableLayout: creates and binds the group title rows and the entity rows. */
public abstract class IndexableAdapter<T extends IndexableEntity> {
    private List<T> datas;
    private OnItemContentClickListener<T> contentClickListener;
    private IndexableLayout layout;

    public interface OnItemContentClickListener<T> {
        /**
         * @param originalPosition index of the entity in the list given to setDatas
         * @param currentPosition  position of the row in the shown list (headers and titles included)
         */
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /** The list is kept (not copied): change it, then call notifyDataSetChanged(). */
    public void setDatas(List<T> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    /** Rebuilds the shown rows from the current list. */
    public void notifyDataSetChanged() {
        if (layout != null) {
            layout.rebuild();
        }
    }

    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        this.contentClickListener = listener;
    }

    List<T> getDatas() {
        return datas;
    }

    OnItemContentClickListener<T> getContentClickListener() {
        return contentClickListener;
    }

    void attach(IndexableLayout layout) {
        this.layout = layout;
    }
}
