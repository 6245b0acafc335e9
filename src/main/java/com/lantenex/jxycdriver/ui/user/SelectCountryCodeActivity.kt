/*
 * Lets the user pick an international dialing code and hands it back to the caller as an activity
 * result. On creation the list adapter is bound to filteredCodes, two header rows are added (four
 * fixed default regions, then a search box), and the full list is read from a JSON asset off the
 * main thread and parsed with Gson into allCodes and filteredCodes. Typing in the search header is
 * debounced and passed to filterCountries, which filters both the main list and the default header
 * by name and rebuilds the headers. Tapping any entry goes through finishWithResult, which returns
 * the code under the "code" extra and finishes.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.CountryCode
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.SelectCountyCodeAdapter
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_select_country_code.*
import me.yokeyword.indexablerv.IndexableAdapter
import me.yokeyword.indexablerv.IndexableHeaderAdapter
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class SelectCountryCodeActivity : BaseTitleActivity() {
    /**
     * Nullable and reassigned because filterCountries replaces the header adapter on every new
     * search.
     */
    private var headerAdapter:DefaultCountryAdapter? = null
    private val countyCodeAdapter: SelectCountyCodeAdapter by lazy {
        SelectCountyCodeAdapter(this@SelectCountryCodeActivity)
    }

    /**
     * Full parsed list, kept unfiltered as the source that each search filters.
     */
    private val allCodes = ArrayList<CountryCode>()
    /**
     * Backing list of countyCodeAdapter; it is mutated in place and followed by
     * notifyDataSetChanged, so it must never be reassigned.
     */
    private val filteredCodes = ArrayList<CountryCode>()
    private val allDefaultCodes = ArrayList<CountryCode>()
    private val defaultCodes = ArrayList<CountryCode>()
    /**
     * Last applied search text; it is also written back into the search box whenever that header
     * is rebound.
     */
    private var keyWord = ""
    /**
     * Makes the first call to filterCountries a no-op, whatever key it carries.
     */
    private var isInit: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle("国际区号")

        indexableLayout.setLayoutManager(LinearLayoutManager(this))
        indexableLayout.setOverlayStyle_MaterialDesign(ContextCompat.getColor(this,R.color.colorPrimary))
        indexableLayout.setStickyEnable(false)
        countyCodeAdapter.setDatas(filteredCodes)
        indexableLayout.setAdapter(countyCodeAdapter)


        // Must run before the header adapter is built, because that adapter is handed the
        // defaultCodes list itself.
        addDefaultCode()
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        indexableLayout.addHeaderAdapter(headerAdapter)
        // Default regions come first, then the search row; filterCountries re-adds them in this
        // same order.
        indexableLayout.addHeaderAdapter(searchAdapter)

        headerAdapter?.setOnItemHeaderClickListener(object :IndexableHeaderAdapter.OnItemHeaderClickListener<CountryCode>{
            override fun onItemClick(v: View?, currentPosition: Int, entity: CountryCode?) {
                finishWithResult(entity)
            }
        })


        countyCodeAdapter.setOnItemContentClickListener(object :IndexableAdapter.OnItemContentClickListener<CountryCode>{
            override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: CountryCode?) {
                finishWithResult(entity)
            }
        })


        // The dialog is dismissed in the loadCountryCodes subscriber once the asset has been read.
        showDialog()
        loadCountryCodes()

    }

    private val searchAdapter by lazy {
        // A single empty-string entry yields exactly one content row, the search box.
        object : IndexableHeaderAdapter<String>("⚲", null, arrayListOf("")) {

            override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
                var view = LayoutInflater.from(this@SelectCountryCodeActivity).inflate(R.layout.item_header_search_country_code, parent, false)
                var editText: EditText = view.findViewById<EditText>(R.id.et_content)
                // skipInitialValue drops the text already in the box at subscription, and the 300
                // ms debounce runs the filter only after typing pauses.
                val searchObservable = RxTextView.textChanges(editText)
                        .skipInitialValue()
                        .debounce(300, TimeUnit.MILLISECONDS)
                val disposable = CommonUtils.uiObservable(searchObservable)
                        .subscribe({filterCountries(it.toString())})
                CommonUtils.autoDispose(disposable,this@SelectCountryCodeActivity)
                return ViewHolder(view)
            }

            override fun getItemViewType(): Int {
                // Distinct view types (7 here, 8 for the defaults) keep the two header kinds from
                // sharing view holders.
                return 7
            }

            override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: String?) {
                val viewHolder = holder as ViewHolder
                // Headers are removed and re-added on each search, so the rebound box restores
                // keyWord and moves the cursor to its end, letting typing continue.
                viewHolder.itemView.requestFocus()
                val edit = viewHolder.bind<EditText>(R.id.et_content)
                edit.setText(keyWord)
                if(keyWord.length>0) {
                    edit.requestFocus()
                    edit.setSelection(keyWord.length)
                }
            }
        }
    }

    /**
     *
     * 初始化默认国家列表
     * */
    private fun addDefaultCode(){
        defaultCodes.add(CountryCode("86","中国"))
        defaultCodes.add(CountryCode("852","中国香港"))
        defaultCodes.add(CountryCode("853","中国澳门"))
        defaultCodes.add(CountryCode("886","中国台湾"))
        allDefaultCodes.addAll(defaultCodes)
    }

    private fun loadCountryCodes(){
        // The empty string only triggers the flow; the asset read sits inside flatMap so it runs
        // on the scheduler set by subscribeOnIo.
        val flowCountryCodes = CommonUtils.subscribeOnIo(Flowable.just("")).flatMap {
            val fromAssets = getFromAssets("country_code.txt")
            CommonUtils.log(this@SelectCountryCodeActivity, fromAssets)
            Flowable.just(fromAssets)
        }
        val disposable = CommonUtils.observeOnMain(flowCountryCodes)
                .subscribe({
                    dismissDialog()
                    filteredCodes.clear()
                    // An empty or failed read leaves filteredCodes empty. allCodes is appended to
                    // and never cleared here.
                    if (!it.isNullOrEmpty()) {
                        val codes = Gson().fromJson<ArrayList<CountryCode>>(it, object : TypeToken<ArrayList<CountryCode>>() {}.type)
                        codes?.let {
                            filteredCodes.addAll(codes)
                            allCodes.addAll(codes)
                        }
                    }
                    CommonUtils.log(this@SelectCountryCodeActivity, filteredCodes)
                    countyCodeAdapter.notifyDataSetChanged()
                })
        CommonUtils.autoDispose(disposable,this)
    }

    /**
     * Reads the whole asset as UTF-8 text and returns "" if any exception is thrown.
     */
    private fun getFromAssets(fileName: String): String {
        var result = ""
        try {
            resources.assets.open(fileName).use { stream ->
                val buffer = ByteArray(stream.available())
                stream.read(buffer)
                result = String(buffer, Charset.forName("utf-8"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun filterCountries(key:String) {
        CommonUtils.log(this,"-----"+keyWord)
        if(isInit){
            isInit = false
            return
        }
        // Repeating the current key returns early and skips rebuilding the headers.
        if (key == keyWord)
            return
        indexableLayout.removeHeaderAdapter(headerAdapter)
        indexableLayout.removeHeaderAdapter(searchAdapter)
        keyWord = key
        // Case-sensitive substring match on name; entries with a null name never match. An empty
        // key matches every entry, because contains("") is true.
        val filteredList = allCodes.filter { it.name?.contains(keyWord) == true }
        filteredCodes.clear()
        filteredCodes.addAll(filteredList)
        countyCodeAdapter.notifyDataSetChanged()

        // allDefaultCodes is the full, never-filtered set; defaultCodes is filtered in place and
        // backs the header adapter.
        val filteredDefaultList = allDefaultCodes.filter { it.name?.contains(keyWord) == true }
        defaultCodes.clear()
        defaultCodes.addAll(filteredDefaultList)
        // A fresh adapter is built and its click listener re-attached, because the old one was
        // removed from the layout above.
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        headerAdapter?.setOnItemHeaderClickListener { _, _, entity -> finishWithResult(entity) }
        indexableLayout.addHeaderAdapter(headerAdapter)
        indexableLayout.addHeaderAdapter(searchAdapter)
    }

    private fun finishWithResult(entity: CountryCode?){
        val intent = Intent()
        // A null entity or null code returns "" rather than omitting the extra.
        val code:String  = entity?.code ?: ""
        intent.putExtra("code",code)
        setResult(Activity.RESULT_OK,intent)
        this@SelectCountryCodeActivity.finish()
    }


    /**
     * Header section for the default regions, reading from the list it is given.
     */
    inner class DefaultCountryAdapter(data: ArrayList<CountryCode>) :IndexableHeaderAdapter<CountryCode>("⚲", null, data) {

        override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@SelectCountryCodeActivity).inflate(R.layout.item_list_country_code, parent, false)
            return ViewHolder(view)
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
            var viewHolder = holder as ViewHolder
            // Renders each row as name, space, plus sign and code, e.g. "中国 +86".
            viewHolder.setText(R.id.tv_content,"${entity?.name} +${entity?.code}")
        }

        override fun getItemViewType(): Int {
            return 8
        }
    }
}
