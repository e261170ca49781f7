/*
 * Shows a paged, filterable list of past deliveries for the cached cabinet code and lets the user
 * sort the loaded rows locally. A query click copies the six filter fields into member strings,
 * checks the two dates, and calls getData. getData sends those strings with mPage through
 * DeliveryModel and fills HistoryDeliveryAdapter. Load-more raises mPage and reuses the stored
 * strings, so field edits made after a query reach later pages only after query is pressed again.
 * Two header clicks sort the adapter's rows in place, reversing direction on each click.
 */
package cn.drasavia.pro.manager.ui.fragment

import android.annotation.SuppressLint
import android.view.View
import android.support.v7.widget.LinearLayoutManager
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.base.BaseFragment
import cn.drasavia.pro.manager.entity.DeliveryListInfo
import cn.drasavia.pro.manager.model.DeliveryModel
import cn.drasavia.pro.manager.net.ExceptionHandle
import cn.drasavia.pro.manager.ui.activity.DeliveryDataActivity
import cn.drasavia.pro.manager.ui.adapter.HistoryDeliveryAdapter
import io.reactivex.functions.Consumer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import kotlinx.android.synthetic.main.fragment_history_delivery.*

@SuppressLint("SimpleDateFormat")
class HistoryDeliveryFragment : BaseFragment(), View.OnClickListener {

    // Writes the default dates as eight-digit year-month-day strings; the query check only
    // compares input lengths against this pattern.
    private val format by lazy { SimpleDateFormat("yyyyMMdd") }

    // Parses each row's in_time for date sorting; a row whose in_time does not match this pattern
    // compares as equal to any other row.
    private val inTimeFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

    private val deliveryModel by lazy { DeliveryModel() }

    // Picks the cell header arrow icon; it toggles on every header click, even when there are no
    // rows to sort.
    private var boxArrowUp = false

    private var timeArrowUp = false

    // Created on first use in initView; the fragment must be attached then, because activity is
    // forced non-null.
    private val adapter by lazy { HistoryDeliveryAdapter(activity!!) }

    // Page sent to the server: reset to 1 by query and reset, raised before each load-more request
    // and lowered again if that request fails.
    private var mPage = 1

    // Sign multiplier for cell sorting: it starts at -1, so the first cell sort is descending, and
    // it flips after each sort of a non-empty list.
    private var sortCell = -1

    // Works like sortCell but starts at 1, so the first date sort puts the earliest in_time first.
    private var sortDate = 1

    //查询的结束日期
    private var mEndTime = ""

    //查询的开始日期
    private var mStartTime = ""

    //收件人电话
    private var mConsigneePhone = ""

    //投递员账号
    private var mCourierPhone = ""

    //箱格编号
    private var mCellCode  = ""

    //物流单号
    private var mExpCode = ""

    // Total record count from the latest successful response; load-more asks for another page only
    // while the adapter holds fewer rows than this.
    private var mCount = 0

    override fun initLayout(): Int = R.layout.fragment_history_delivery

    override fun initView() {

        bt_query.setOnClickListener(this)
        bt_reset.setOnClickListener(this)
        rl_box_tip.setOnClickListener(this)
        rl_time.setOnClickListener(this)
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
        refreshLayout.setEnableRefresh(false)//是否启用下拉刷新功能
        refreshLayout.setEnableAutoLoadMore(false)//是否启用列表惯性滑动到底部时自动加载更多
        refreshLayout.setEnableLoadMore(true)//是否启用上拉加载功能
        refreshLayout.setOnLoadMoreListener {
            // For example, with mCount 25 and 20 rows shown, page 2 is requested; once 25 rows are
            // shown the footer switches to no more data.
            if (adapter.itemCount < mCount) {
                mPage++
                getData(true)
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData()
            }
        }
        val currentTime = format.format(System.currentTimeMillis())
        //五天前
        val oldTime = format.format(System.currentTimeMillis() - 1000*60*24*60*5)
        et_storage_time_start.setText(oldTime)
        et_storage_time_end.setText(currentTime)
    }

    override fun initData() {
        // Runs the query path with the default dates from initView, so the first page loads
        // without user input.
        bt_query.performClick()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //查询
            R.id.bt_query -> {
                mPage = 1
                // Clears any earlier no-more-data footer so that a new search can page again.
                refreshLayout.setNoMoreData(false)
                mStartTime = et_storage_time_start.text.toString().trim()
                mEndTime = et_storage_time_end.text.toString().trim()
                mConsigneePhone = et_addressee_phone.text.toString().trim()
                mCourierPhone = et_courier_phone.text.toString().trim()
                mCellCode = et_box_num.text.toString().trim()
                mExpCode = et_waybill_num.text.toString().trim()

                if (mStartTime.isNotEmpty() && mEndTime.isNotEmpty()) {
                    // Only the length is checked; the strings go to the server as typed.
                    if (mStartTime.length == 8 && mEndTime.length == 8) {
                        getData(false)
                    } else {
                        toast("请输入有效的日期")
                    }
                } else {
                    toast("必选项不能为空")
                }
            }
            //重置
            R.id.bt_reset -> {
                et_storage_time_start.setText("")
                et_storage_time_end.setText("")
                et_addressee_phone.setText("")
                et_courier_phone.setText("")
                et_box_num.setText("")
                et_waybill_num.setText("")
                // mCount and the stored filter strings keep their last values; only the fields,
                // page and rows are cleared.
                mPage = 1
                adapter.clear()
            }
            //箱格数字
            R.id.rl_box_tip -> {
                // The icon is chosen from the state before the toggle, so the first click shows
                // the up arrow.
                iv_box_num.setImageResource(if (!boxArrowUp) R.drawable.top_arrow_white else R.drawable.bottom_arrow_white)
                boxArrowUp = !boxArrowUp
                sortListByCellCode()
            }
            //投递时间
            R.id.rl_time -> {
                iv_time.setImageResource(if (!timeArrowUp) R.drawable.top_arrow_white else R.drawable.bottom_arrow_white)
                timeArrowUp = !timeArrowUp
                sortListByDate()
            }
        }
    }

    /**
     * 按箱格编号排序
     */
    private fun sortListByCellCode() {
        if (adapter.data.size > 0) {
            // Sorts adapter.data in place, so the adapter's own list is reordered and only needs a
            // full refresh afterwards.
            Collections.sort<DeliveryListInfo.DeliveryInfo>(adapter.data) { a, b ->
                try {
                    // A positive sortCell gives ascending order and a negative one gives
                    // descending order.
                    return@sort sortCell * (a.cell_code - b.cell_code)
                } catch (e: NumberFormatException) {
                }
                return@sort 0
            }
            adapter.notifyDataSetChanged()
            // Flipping after the sort makes the next click reverse the order.
            sortCell *= -1
        }
    }

    /**
     * 按时间排序
     */
    private fun sortListByDate() {
        if (adapter.data.size > 0) {
            Collections.sort<DeliveryListInfo.DeliveryInfo>(adapter.data) { a, b ->
                try {
                    // Compares parsed millisecond times; if either row fails to parse, control
                    // drops to the catch and the pair counts as equal.
                    if (inTimeFormat.parse(a.in_time).time == inTimeFormat.parse(b.in_time).time) {
                        return@sort 0
                    } else if (inTimeFormat.parse(a.in_time).time > inTimeFormat.parse(b.in_time).time) {
                        return@sort sortDate
                    } else {
                        return@sort sortDate * -1
                    }
                } catch (e: NumberFormatException) {
                } catch (e: ParseException) {
                }
                0
            }
            adapter.notifyDataSetChanged()
            sortDate *= -1
        }
    }

    /**
     * 获取数据
     * @param isLoadMore 是否是上拉加载更多
     */
    private fun getData(isLoadMore: Boolean) {
        // Without a cached cabinet code no request is made and only a toast is shown.
        val cabinetCode = App.mApp.cabinetCode
        if (cabinetCode != null) {
            (activity as DeliveryDataActivity).loading.show("获取历史投递记录...")
            //查询历史快件
            deliveryModel.getHistoryList((hashMapOf("start_time" to mStartTime,
                    "end_time" to mEndTime,
                    "page" to mPage.toString(),
                    "cabinet_code" to cabinetCode,
                    "courier_phone" to mCourierPhone,
                    "consignee_phone" to mConsigneePhone,
                    "cell_code" to mCellCode,
                    "exp_code" to mExpCode))
            ).subscribe(Consumer {
                (activity as DeliveryDataActivity).loading.dismiss()
                // Body, count and rows are read only when the server reports success; otherwise a
                // load-more page is rolled back.
                if (ExceptionHandle.handleServerError(it)) {
                    if (it.body != null) {
                        mCount = it.body!!.count
                    } else {
                        toast("数据为空")
                        if (isLoadMore)
                            refreshLayout.finishLoadMore()
                        // Returns before touching the list, so the current rows stay as they were.
                        return@Consumer
                    }
                    if (isLoadMore) {
                        // Load-more appends rows; an empty page marks the end even if mCount
                        // suggested more rows.
                        if (it.body!!.list != null && it.body!!.list!!.isNotEmpty()) {
                            adapter.addAll(it.body!!.list!!)
                            refreshLayout.finishLoadMore()
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        // A first page replaces all rows, so an empty result leaves the list
                        // empty.
                        adapter.clear()
                        val list = it.body!!.list
                        if ( list != null && list.isNotEmpty()) {
                            adapter.addAll(list)
                        } else {
                            toast("没有符合条件的数据")
                        }
                    }
                } else { //回滚页数
                    if (isLoadMore) {
                        mPage--
                        refreshLayout.finishLoadMore()
                    }
                }
            }, Consumer {
                //回滚页数
                if (isLoadMore) {
                    // Undoes the increment from the load-more listener so that a retry asks for
                    // the same page.
                    mPage--
                    refreshLayout.finishLoadMore()
                }
                (activity as DeliveryDataActivity).loading.dismiss()
                // Network or parsing errors are turned into a message by ExceptionHandle and
                // shown.
                toast(ExceptionHandle.handleException(it))
            })
        } else {
            toast("缓存的柜体编号为空")
        }
    }
}
