/*
 * Lets a registering driver pick one service line between a departure and a destination city, then
 * passes the registration data on to FaceRegisterActivity. The activity loads the open cities
 * through CityListSubscriber, which fills openCities and may then open a city dialog. Once both
 * city labels hold text, loadLines asks for the matching lines, and LineListSubscriber refills
 * lines and the empty hint. A tap in the line list is copied into selectedLines, which a
 * collapsible panel shows; refreshSelectedPanel and updateSelectedListHeight keep that panel's
 * size in step with it. An OK result from the next screen closes this one with RESULT_OK.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.City
import com.lantenex.jxycdriver.models.Line
import com.lantenex.jxycdriver.models.RegisterBody
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_line.dialog.SelectCityDialog
import com.lantenex.jxycdriver.ui.user.adapter.ChooseLineAdapter
import com.lantenex.jxycdriver.ui.user.adapter.SelectedLineAdapter
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast
import org.jetbrains.anko.wrapContent

class ChooseLineActivity : BaseTitleActivity() {
    /**
     * Read lazily from the "data" extra, so the cast fails on first use if the extra is missing or
     * of another type; the confirm button fills in serviceLineIds on this same object and sends it
     * on.
     */
    private val registerBody: RegisterBody by lazy { intent.getSerializableExtra("data") as RegisterBody }
    /**
     * LineListSubscriber replaces the contents of this list, and lineAdapter draws this same list.
     */
    internal val lines = ArrayList<Line>()

    internal val lineAdapter by lazy { ChooseLineAdapter(lines) }
    private val selectedLines = ArrayList<Line>()
    private val selectedLineAdapter by lazy { SelectedLineAdapter(selectedLines) }
    /**
     * CityListSubscriber fills this list; while it is empty, tapping a city label starts a new
     * load instead of opening a dialog.
     */
    internal val openCities = ArrayList<City>()
    /**
     * An empty id stands for the "全部" choice or for no choice yet, and loadLines sends it
     * unchanged as depCity or destCity.
     */
    private var startCityId: String = ""
    private var endCityId: String = ""

    /**
     * The driver's own city from the registration data; it decides which entries the city dialogs
     * offer.
     */
    private val cityId by lazy { registerBody.cityId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_line)
        setTitle("选择服务路线")

        val recyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = lineAdapter

        val rv_selected = findViewById<RecyclerView>(R.id.rv_selected)
        rv_selected.setHasFixedSize(true)
        rv_selected.layoutManager = LinearLayoutManager(this)
        rv_selected.adapter = selectedLineAdapter

        lineAdapter.setOnLineSelectedListener(object : ChooseLineAdapter.OnLineSelectedListener {
            override fun onLineSelected(position: Int, selected: Boolean) {
                // Single choice: every line is cleared before the tapped one takes the new state,
                // so selectedLines holds at most one line, and deselecting empties it.
                val line = lines[position]
                for (l in lines) {
                    l.isSelected = false
                }

                line.isSelected = selected
                lineAdapter.notifyDataSetChanged()

                selectedLines.clear()
                if (selected) {
                    selectedLines.add(line)
                }
                refreshSelectedPanel()
            }
        })

        selectedLineAdapter.setOnItemClickListener { view, position ->
            if (view?.id != R.id.tv_delete) return@setOnItemClickListener
            // Only taps on the delete view remove an entry; other taps on a row are ignored.
            val removedLine = selectedLines[position]
            selectedLines.remove(removedLine)

            selectedLineAdapter.notifyDataSetChanged()
            refreshSelectedPanel()

            //校正列表功能
            for (l in lines) {
                // When the removed line's lineId is found in lines, the removed Line object's own
                // flag is cleared; the main list is then redrawn.
                if (removedLine.lineId == l.lineId) {
                    removedLine.isSelected = false
                }
            }
            lineAdapter.notifyDataSetChanged()
        }

        findViewById<TextView>(R.id.tv_start_city).setOnClickListener {
            if (openCities.isNotEmpty()) {
                showStartCityDialog()
            } else {
                // With no cities loaded yet, type 0 makes CityListSubscriber open the start dialog
                // once the list arrives; the end label uses type 1.
                loadCities(0)
            }
        }

        findViewById<TextView>(R.id.tv_end_city).setOnClickListener {
            if (openCities.isNotEmpty()) {
                showEndCityDialog()
            } else {
                loadCities(1)
            }
        }

        findViewById<TextView>(R.id.tv_selected).setOnClickListener {
            // The panel toggle does nothing while nothing is selected.
            if (selectedLines.size <= 0) return@setOnClickListener

            val rl_selected = findViewById<RelativeLayout>(R.id.rl_selected)
            if (rl_selected.visibility == View.VISIBLE) {
                CommonUtils.hideView(rl_selected)
            } else {
                // The height is set before the panel is shown, so it opens at the right size.
                updateSelectedListHeight()
                CommonUtils.showView(rl_selected)
                selectedLineAdapter.notifyDataSetChanged()
            }
        }

        findViewById<RelativeLayout>(R.id.rl_selected).setOnClickListener {
            CommonUtils.hideView(findViewById(R.id.rl_selected))
        }

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (selectedLines.isEmpty()) {
                toast("请选择线路")
                return@setOnClickListener
            }
            // Ids are joined with commas, and a null lineId gives an empty segment; with the
            // single-choice list this is one id, such as "7".
            val serviceLineIds = selectedLines.joinToString(",") { it.lineId ?: "" }
            registerBody.serviceLineIds = serviceLineIds
            // Request code 10 is the one onActivityResult checks for.
            startActivityForResult<FaceRegisterActivity>(10, "data" to registerBody)
        }

        refreshSelectedPanel()
        showDialog()
        // The default type -1 only fills openCities and opens no dialog.
        loadCities()

        // Until lines are loaded, the empty hint shows and the selection panel starts hidden.
        CommonUtils.showView(findViewById(R.id.tv_empty))
        CommonUtils.hideView(findViewById(R.id.rl_selected))
    }

    private fun refreshSelectedPanel() {
        // The count is capped at 99, but it is only compared with zero here.
        val selectedSize = if (selectedLines.size > 99) 99 else selectedLines.size
        val rl_selected = findViewById<RelativeLayout>(R.id.rl_selected)
        // Only an open panel is resized, and it hides itself once the selection is empty.
        if (rl_selected.visibility == View.VISIBLE) {
            updateSelectedListHeight()
            if (selectedSize <= 0) {
                CommonUtils.hideView(findViewById(R.id.rl_selected))
            }
        }
    }

    private fun updateSelectedListHeight() {
        val selected = findViewById<RecyclerView>(R.id.rv_selected)

        // Three or more entries fix the list at 240dp so that it scrolls; fewer entries wrap their
        // content.
        if (selectedLines.size >= 3) {
            selected.layoutParams.height = dip(240)
        } else {
            selected.layoutParams.height = wrapContent
        }
        findViewById<RecyclerView>(R.id.rv_selected).requestLayout()
    }

    private fun loadLines() {
        CommonUtils.applySchedulers(ApiEndpoints.apiService.requestWithParams("common/queryServiceLine",
                mapOf("depCity" to startCityId, "destCity" to endCityId)))
                .subscribe(LineListSubscriber(true, this, this, this))
    }

    private fun loadCities(type: Int = -1) {
        // The type is passed to CityListSubscriber: 1 opens the end dialog after loading, 0 opens
        // the start dialog, and -1 opens neither.
        showDialog(canCancel = false)
        CommonUtils.applySchedulers(ApiEndpoints.apiService.request("common/cityList"))
                .subscribe(CityListSubscriber(true, this, this, this, type))
    }

    internal fun showStartCityDialog() {
        val cities = ArrayList<String>()
        // This is null when the driver's city is not among the open cities, and the dialog then
        // offers an empty name.
        val ownCity = openCities.firstOrNull { it.id == cityId }

        // The options depend on the other end. If the destination is the driver's own city, "全部"
        // and every open city are offered; any other destination allows only the own city. With no
        // destination id, a label containing "全部" allows only the own city, and otherwise the full
        // list is offered.
        if (endCityId.isNotEmpty()) {
            if (endCityId == cityId) {
                cities.add("全部")
                for (sub in openCities) {
                    cities.add(sub.city ?: "")
                }
            } else {
                cities.add(ownCity?.city ?: "")
            }
        } else {
            val endCityName = findViewById<TextView>(R.id.tv_end_city).text.toString()
            if (endCityName.contains("全部")) {
                cities.add(ownCity?.city ?: "")
            } else {
                cities.add("全部")
                for (sub in openCities) {
                    cities.add(sub.city ?: "")
                }
            }
        }

        SelectCityDialog().apply {
            withArguments("data" to cities)
            show(supportFragmentManager, "scd")
            setDialogListener { index, city ->
                if (city != null) {
                    // "全部" sits at index 0 when present, so item i maps to openCities[i - 1]; for
                    // example, index 2 selects openCities[1].
                    startCityId = if (city == "全部") {
                        ""
                    } else if (cities.contains("全部")) {
                        openCities[index - 1].id ?: ""
                    } else {
                        // the list then only holds the driver's own city
                        ownCity?.id ?: ""
                    }
                    findViewById<TextView>(R.id.tv_start_city).text = city
                    // Lines load only once both ends have a label.
                    if (findViewById<TextView>(R.id.tv_end_city).text.toString().isNotEmpty()) {
                        showDialog()
                        loadLines()
                    }
                }
            }
        }
    }

    /**
     * Mirrors showStartCityDialog with the roles of start and end swapped, and reads startCityId
     * to build its options.
     */
    internal fun showEndCityDialog() {
        val cities = ArrayList<String>()
        val ownCity = openCities.firstOrNull { it.id == cityId }

        if (startCityId.isNotEmpty()) {
            if (startCityId == cityId) {
                cities.add("全部")
                for (sub in openCities) {
                    cities.add(sub.city ?: "")
                }
            } else {
                cities.add(ownCity?.city ?: "")
            }
        } else {
            val startCityName = findViewById<TextView>(R.id.tv_start_city).text.toString()
            if (startCityName.contains("全部")) {
                cities.add(ownCity?.city ?: "")
            } else {
                cities.add("全部")
                for (sub in openCities) {
                    cities.add(sub.city ?: "")
                }
            }
        }

        SelectCityDialog().apply {
            withArguments("data" to cities)
            show(supportFragmentManager, "scd")
            setDialogListener { index, city ->
                if (city != null) {
                    endCityId = if (city == "全部") {
                        ""
                    } else if (cities.contains("全部")) {
                        // The same one-place offset applies as in the start dialog, because "全部"
                        // comes first.
                        openCities[index - 1].id ?: ""
                    } else {
                        // the list then only holds the driver's own city
                        ownCity?.id ?: ""
                    }
                    findViewById<TextView>(R.id.tv_end_city).text = city
                    if (findViewById<TextView>(R.id.tv_start_city).text.toString().isNotEmpty()) {
                        showDialog()
                        loadLines()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the success from face registration back to the caller and closes this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
