/*
 * Fills an indexable RecyclerView with CountryCode entries, using IndexableAdapter as the base.
 * The base asks for two kinds of holders: title holders for index headers and content holders for
 * rows. Both kinds are inflated from the given context and wrapped in the base library's
 * ViewHolder.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.CountryCode
import me.yokeyword.indexablerv.IndexableAdapter

/**
 * 功能描述：选择国家区号Adapter
 */
class SelectCountyCodeAdapter(val context: Context) : IndexableAdapter<CountryCode>() {

    /**
     * The cast holds because both create methods below return ViewHolder. The row reads the name,
     * a space, then "+" and the code; for example, code 86 ends the text with "+86".
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
        (holder as ViewHolder).setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
    }

    /**
     * Inflating with attachToRoot false lets the RecyclerView attach the view itself, while parent
     * still supplies the layout params.
     */
    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, parent, false)
        return ViewHolder(view)
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_country_code, parent, false)
        return ViewHolder(view)
    }
}
