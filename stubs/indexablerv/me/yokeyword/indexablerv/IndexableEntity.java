/*
 * Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv), which is not served here: a small working list that
 * shows the header adapters' rows, then the entities grouped and sorted by index letter (pinyin initial for Chinese,
 * via pinyin4j), with a title row per group. Only the members the app calls.
 */
package me.yokeyword.indexablerv;

/** An entity listed by IndexableLayout. */
public interface IndexableEntity {
    /** The text the entity is indexed and sorted by (e.g. a name). */
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    /** Told the pinyin (upper case, no tones) of the index text when the list is built. */
    void setFieldPinyinIndexBy(String pinyin);
}
