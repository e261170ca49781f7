package cn.drasavia.pro.manager.entity

import java.io.Serializable

/**
 *   快递实体类
 *
 *      box_type: 柜格类型 大格:BIG 中格:MIDDLE  小格:SMALL
 *      cell_code: 柜格编号
 *      time: 快递单生成时间 时间格式:2016-08-18 13:32:08
 *      end_time 到达有效期时间 时间格式:2016-08-18
 *      type: 快递来源: ComeIn  ComeOutByOne ComeOutByAll
 *      loginid: 管理员登录ID
 *      deliveryType：配送方式1送货上门，2放在驿站，3到小区自提
 *      icID: 用户IC卡号
 *      fingerprintID: 用户指纹ID
 *      phoneNum: 用户身份证号
 *      exp_code       取件码
 *      delivery_pay   送货费用
 *      open_code; 提取快递密码
 *      pickup_pay  上门订单，上门取件费用
 *      order_id 订单id
 *      is_pickup: 是否提货
 *      is_submit: 是否提交
 *      phonenum：手机号
 */

data class GoodsInfo(var order_id: String, var cell_code: String, var boxDesc: String,
                var box_type: String, var time: String, var end_time: String, var deliveryType: Int,
                var type: String, var loginid: String, var icID: String, var fingerprintID: String,
                var phoneNum: String, var exp_code: String, var delivery_pay: Int, var phonenum: String,
                var open_code: String, var pickup_pay: Int, var is_pickup: Int, var pickupWay: Int,
                var is_submit: Int, var is_valid:Int, var source:Int, var push_type:Int,
                var id:Int, var status: Int, var consignee_phone:String,var in_time:String, var fee: Int,
                var is_sms:Int, var paySide:Int, var charge_info:ChargeInfo, var define_desc:DefineDesc, var
                currentTime:Long, var isPlay:Boolean, var isExceed:Boolean, var expressId: String): Serializable {
        /**
         * These constants are plain Ints matched against the Int fields above. Being const, they
         * are not part of the serialized object.
         */
        companion object {
                /**
                 * Values for is_submit.
                 */
                const val SUBMIT_STATUS_NO = 0
                const val SUBMIT_STATUS_BEHIND = 1
                const val SUBMIT_STATUS_DONE = 2
                const val SUBMIT_STATUS_UNFINISHED = 3

                /**
                 * Values for is_pickup.
                 */
                const val PICKUP_STATUS_NO = 0
                const val PICKUP_STATUS_DONE = 1
                //0：未知
                const val PICKUP_WAY_UNKNOWN = 0
                //1：驿站拿件，2:app自提，3:扫码自提，4:网络自提
                const val PICKUP_WAY_CABINET = 1
                const val PICKUP_WAY_APP = 2
                const val PICKUP_WAY_SCANNER = 3
                const val PICKUP_WAY_WEB = 4
                const val PICKUP_WAY_WEIXIN = 5
                const val PICKUP_WAY_THIRD = 6
                //0：驿站，1：push
                const val SOURCE_CABINET = 0
                const val SOURCE_PUSH = 1
        }
}
