/*
 * Holds one mutable record covering cabinet door timing, box and goods data, inventory-check
 * details, user and phone values and a dialog flag; it has no behaviour of its own, so every
 * property starts as null and a caller sets only the ones it needs.
 */
package cn.drasavia.pro.manager.entity

/**
 * Every parameter defaults to null, so ToCabinetInfo() builds an empty record and
 * ToCabinetInfo(type = 1, box_id = 3) leaves everything else null; readers must null-check each
 * field. The generated equals, hashCode, toString and copy use every property, including both
 * GoodsInfo references, and because properties are var, changing one after using an instance as a
 * map key or set entry changes its hash.
 */
data class ToCabinetInfo(var type: Int? = null,//柜子指令控制 消息类型
                         var cabinet_code: String? = null,//对应柜子编号
                         var time_counts: Int? = null,//有多少时间段
                         var cabinte_type: Int? = null,//柜子开门类型
                         var time_open: Int? = null,//开启时间
                         var time_close: Int? = null,//闭合时间
                         var box_id: Int? = null,//格子编号
                         var box_type: String? = null,//箱子类型

                         var start: String? = null,//时间段单个开始
                         var end: String? = null,//时间段单个结束
                         var count: String? = null,
                         var intervalStr: String? = null,//时间段1
                         var box_type_start: String? = null,
                         var box_type_end: String? = null,
                         var goods_info: GoodsInfo? = null,//商品列表
                         var pos: Int? = null,//记录商品在列表中的位置
                         var inventory_uid: Int? = null,//请求盘点的员工id
                         var inventory_tag: Int? = null,//盘点标记判断是全仓盘点还是普通盘点
                         var inventory_server_date: Long? = null,//服务器调取的时间
                         var inventory_loginID: String? = null,//登录id
                         var inventory_start: Long? = null,//请求id
                         var inventory_order_id: String? = null,//盘点的请求id
                         var inventory_detail_cell_code: String? = null,//盘点箱格id
                         var inventory_detail_waybill: String? = null,//定位的运单号
                         var inventory_detail_uid: Int? = null,//盘点的员工id
                         var inventory_detail_loginID: String? = null,//登录id
                         var inventory_detail_order_id: String? = null,//请求id
                         var inventory_detail_modify_phone_new_phone: String? = null,//修改手机号的新手机号
                         var inventory_detail_modify_phone_goodsinfo: GoodsInfo? = null,//修改手机号的快递消息
                         var inventory_detail_resend_msg_orderid: String? = null,//重发短信的运单号
                         var all_invnetory_batch_open_box_action: Int? = null,//开箱
                         var uid: Int? = null,//当前用户id
                         var phone: String? = null,//电话号码
                         var common_dialog_tag: Int? = null,//提醒框标识
)
