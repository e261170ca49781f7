/*
 * Defines one flat message object that pairs an integer type code with optional payload fields:
 * toast text, a loading flag, dialog tag, title, message, button labels and whether ok or cancel
 * callbacks are wanted, version and storage strings, cabinet details, goods lists, loop inventory
 * rows and totals, a server timestamp, fees, phone-change fields and box-use records. Every field
 * is a nullable var that defaults to null, so a sender sets only the fields its type needs and a
 * reader must null-check the rest.
 */
package cn.drasavia.pro.manager.entity

/**
 * As a data class it gets equals, hashCode, copy and toString from its constructor properties. The
 * IntArray fields compare by reference in equals, so two instances whose arrays hold the same
 * numbers but are different array objects are not equal. copy is shallow, so the original and the
 * copy share the same lists and arrays. Since every field is a var, code holding an instance can
 * change it after it has been passed on.
 */
data class ToManagerInfo(
                       var type:Int?=null,//类别

                       var toast_msg: String? = null,
                       var isLoading: Boolean? = null,
                       var common_dialog_tag: Int? = null,
                       var common_dialog_title: String? = null,
                       var common_dialog_msg: String? = null,
                       var common_dialog_ok_msg: String? = null,
                       //取消按钮信息
                       var common_dialog_cancel_msg: String? = null,
                       //是否需要进行确定回调
                       var is_need_ok_callback: Boolean? = null,
                       //是否需要进行取消回调
                       var is_need_cancel_callback: Boolean? = null,
                       var version_num: String? = null,
                       var update_version: String? = null,
                       var firm_version: String? = null,
                       var sys_version: String? = null,
                       var storage_available: String? = null,
                       var open_cell_failed: String? = null,
                       var time_counts: String? = null,
                       var cabinet_code: String? = null,
                       var time_open: String? = null,
                       var time_close: String? = null,
                       var cabinet_type: Int? = null,
                       var dialog_msg: String? = null,
                       var cabinet_version: Float? = null,
                       var cabinet_sub_total_box_count: Int? = null,
                       var deliverList: List<GoodsInfo>? = null,
                       //当前选中位置
                       var pos: Int? = null,
                       //循环盘存数据
                       var loop_inventory_data:ArrayList<GoodsNumber>?=null,
                       //循环盘存数据三开以内合计
                       var loop_inventory_sum3: IntArray? = null,
                       var loop_inventory_sum4: IntArray? = null,
                       var loop_inventory_sum5: IntArray? = null,
                       var loop_inventory_more_sum5: IntArray? = null,
                       //服务器时间
                       var server_date:Long?=null,

                       var loop_inventory_detail_list:ArrayList<GoodsInfo>?=null,
                        //循环盘存派送费
                       var loop_inventory_detail_delivery_fee:String?=null,
                       //循环盘存延时费
                       var loop_inventory_detail_delay_fee:String?=null,
                       //修改手机
                       var loop_inventory_detail_modify_phone_open_code:String?=null,
                       var loop_inventory_detail_modify_phone_new_phone:String?=null,
                       var loop_inventory_detail_modify_phone_phone_num:String?=null,
                       var box_use_info:ArrayList<BoxUseInfo>?=null
)
