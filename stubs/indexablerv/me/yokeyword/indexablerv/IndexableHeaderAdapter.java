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

/** Rows shown above the indexed content, one per item of its list. */
public abstract class IndexableHeaderAdapter<T> {
    private final String index;
    private final String indexTitle;
    private final List<T> datas;
    private OnItemHeaderClickListener<T> headerClickListener;

    public interface OnItemHeaderClickListener<T> {
        /** @param currentPosition position of the row in the shown list */
        void onItemClick(View v, int currentPosition, T entity);
    }

    /**
     * @param index      the header's index mark (kept; this stand-in has no index bar)
     * @param indexTitle title row shown above the header's rows, none when null
     * @param datas      kept (not copied); one row per item
     */
    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        this.index = index;
        this.indexTitle = indexTitle;
        this.datas = datas;
    }

    /** View type of the header's rows; headers of the same type share view holders. */
    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setOnItemHeaderClickListener(OnItemHeaderClickListener<T> listener) {
        this.headerClickListener = listener;
    }

    String getIndexTitle() {
        return indexTitle;
    }

    List<T> getDatas() {
        return datas;
    }

    OnItemHeaderClickListener<T> getHeaderClickListener() {
        return headerClickListener;
    }
}
