/*
 * Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which is not served here: a small working list that
 * shows the header adapters' rows, then the entities grouped and sorted by index letter (pinyin initial for Chinese,
 * via pinyin4j), with a title row per group. Only the members the app calls.
 */
package me.yokeyword.indexablerv;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A FrameLayout holding a RecyclerView: header rows first, then the content grouped by index letter. */
public class IndexableLayout extends FrameLayout {
    /** Index group of entities whose text starts with neither a letter nor a Chinese character. */
    static final String INDEX_OTHER = "#";
    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;

    private final RecyclerView recyclerView;
    private final RowAdapter rowAdapter = new RowAdapter();
    private final List<IndexableHeaderAdapter<?>> headerAdapters = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private IndexableAdapter<?> adapter;
    private int overlayColor;
    private boolean stickyEnable = true;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(rowAdapter);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        if (this.adapter != null) {
            this.adapter.attach(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attach(this);
        }
        rebuild();
    }

    /** Adds a header below the ones already added (a null header is ignored). */
    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> headerAdapter) {
        if (headerAdapter != null) {
            headerAdapters.add(headerAdapter);
            rebuild();
        }
    }

    public <T> void removeHeaderAdapter(IndexableHeaderAdapter<T> headerAdapter) {
        if (headerAdapter != null && headerAdapters.remove(headerAdapter)) {
            rebuild();
        }
    }

    /** Colour of the index letter overlay (kept; this stand-in shows no overlay). */
    public void setOverlayStyle_MaterialDesign(int color) {
        overlayColor = color;
    }

    /** Whether the group title sticks to the top while scrolling (kept; titles scroll with the rows here). */
    public void setStickyEnable(boolean enable) {
        stickyEnable = enable;
    }

    /** Recomputes the rows from the headers and the content adapter's current list. */
    void rebuild() {
        rows.clear();
        for (IndexableHeaderAdapter<?> header : headerAdapters) {
            if (header.getIndexTitle() != null && adapter != null) {
                rows.add(Row.title(header.getIndexTitle()));
            }
            List<?> items = header.getDatas();
            if (items != null) {
                for (Object item : items) {
                    rows.add(Row.header(header, item));
                }
            }
        }
        List<? extends IndexableEntity> datas = adapter == null ? null : adapter.getDatas();
        if (datas != null) {
            List<Row> content = new ArrayList<>();
            for (int i = 0; i < datas.size(); i++) {
                IndexableEntity entity = datas.get(i);
                String pinyin = toPinyin(entity == null ? null : entity.getFieldIndexBy());
                if (entity != null) {
                    entity.setFieldPinyinIndexBy(pinyin);
                }
                content.add(Row.content(entity, i, indexLetter(pinyin), pinyin));
            }
            Collections.sort(content, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    boolean aOther = INDEX_OTHER.equals(a.title);
                    boolean bOther = INDEX_OTHER.equals(b.title);
                    if (aOther != bOther) {
                        return aOther ? 1 : -1;
                    }
                    int byIndex = a.title.compareTo(b.title);
                    return byIndex != 0 ? byIndex : a.pinyin.compareTo(b.pinyin);
                }
            });
            String group = null;
            for (Row row : content) {
                if (!row.title.equals(group)) {
                    group = row.title;
                    rows.add(Row.title(group));
                }
                rows.add(row);
            }
        }
        rowAdapter.notifyDataSetChanged();
    }

    /** Index letter of a pinyin text: its upper-case first letter, or "#". */
    static String indexLetter(String pinyin) {
        if (!pinyin.isEmpty()) {
            char first = pinyin.charAt(0);
            if (first >= 'A' && first <= 'Z') {
                return String.valueOf(first);
            }
        }
        return INDEX_OTHER;
    }

    /** Upper-case text with every Chinese character replaced by its (first) pinyin, without tones. */
    static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            if (c > 0x7f) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    readings = null;
                }
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString().trim();
    }

    /** One shown row: a group title, a header item or a content entity. */
    private static final class Row {
        IndexableHeaderAdapter<?> header;
        Object item;
        String title;
        String pinyin;
        IndexableEntity entity;
        int originalPosition;

        static Row title(String title) {
            Row row = new Row();
            row.title = title;
            return row;
        }

        static Row header(IndexableHeaderAdapter<?> header, Object item) {
            Row row = new Row();
            row.header = header;
            row.item = item;
            return row;
        }

        static Row content(IndexableEntity entity, int originalPosition, String index, String pinyin) {
            Row row = new Row();
            row.entity = entity;
            row.originalPosition = originalPosition;
            row.title = index;
            row.pinyin = pinyin;
            return row;
        }

        boolean isTitle() {
            return header == null && pinyin == null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            Row row = rows.get(position);
            if (row.header != null) {
                return row.header.getItemViewType();
            }
            return row.isTitle() ? TYPE_TITLE : TYPE_CONTENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) {
                return adapter.onCreateTitleViewHolder(parent);
            }
            if (viewType == TYPE_CONTENT) {
                return adapter.onCreateContentViewHolder(parent);
            }
            for (IndexableHeaderAdapter<?> header : headerAdapters) {
                if (header.getItemViewType() == viewType) {
                    return header.onCreateContentViewHolder(parent);
                }
            }
            throw new IllegalStateException("no header adapter for view type " + viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Row row = rows.get(position);
            if (row.header != null) {
                ((IndexableHeaderAdapter) row.header).onBindContentViewHolder(holder, row.item);
                final IndexableHeaderAdapter.OnItemHeaderClickListener listener = row.header.getHeaderClickListener();
                setClick(holder, listener == null ? null : new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current = holder.getAdapterPosition();
                        if (current != RecyclerView.NO_POSITION) {
                            listener.onItemClick(v, current, row.item);
                        }
                    }
                });
            } else if (row.isTitle()) {
                adapter.onBindTitleViewHolder(holder, row.title);
                setClick(holder, null);
            } else {
                ((IndexableAdapter) adapter).onBindContentViewHolder(holder, row.entity);
                final IndexableAdapter.OnItemContentClickListener listener = adapter.getContentClickListener();
                setClick(holder, listener == null ? null : new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current = holder.getAdapterPosition();
                        if (current != RecyclerView.NO_POSITION) {
                            listener.onItemClick(v, row.originalPosition, current, row.entity);
                        }
                    }
                });
            }
        }

        private void setClick(RecyclerView.ViewHolder holder, OnClickListener listener) {
            holder.itemView.setOnClickListener(listener);
            if (listener == null) {
                holder.itemView.setClickable(false);
            }
        }
    }
}
