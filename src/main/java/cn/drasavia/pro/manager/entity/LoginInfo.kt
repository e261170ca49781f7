/*
 * Holds the data of one login as mutable data classes, with MyDelivery, CabinetInfo and its
 * CellFeeInfo list, and a list of BoxInfo nested inside LoginInfo; no logic runs here.
 */
package cn.drasavia.pro.manager.entity

/**
 * Only boxs, my_delivery, cabinet_info and avail_cells are nullable and default to null, so only
 * they may be omitted when constructing.
 */
data class LoginInfo(
    var boxs: HashMap<String, Int>? = null,
    var loginID: String,
    var uid: Int,
    var phone: String,
    var is_admin: Boolean,
    var login_msg: String,
    var my_delivery: MyDelivery? = null,
    var cabinet_info: CabinetInfo?= null,
    var can_delivery: Int,
    var avail_cells: List<BoxInfo>? = null,
    var delivery_balance: Int,
    var pcode: String,
    var reallyBalance: Int
) {

    data class MyDelivery(
        var detention_count: Int
    )

    /**
     * Only cell_fee is nullable here, defaulting to null.
     */
    data class CabinetInfo(
        var detention_max: Int,
        var layout: String,
        var protocol_content: String,
        var pay_mask: Int,
        var detention_day: Int,
        var protocol_version: String,
        var pay_side: Int,
        var cell_fee: List<CellFeeInfo>? = null
    ) {
        data class CellFeeInfo(
            var type: Int,
            var deliver_fee: Int,
            var use_fee: Int
        )
    }

    /**
     * No field has a default, so every BoxInfo needs all eighteen values.
     */
    data class BoxInfo(
        var status: Int,
        var type: Int,
        var code: Int,
        var code2: Int,
        var hireTime: String,
        var isUse: Boolean,
        var isReceive: Boolean,
        var priority: Int,
        var source: Int,
        var update_time: String,
        var height: Int,
        var width: Int,
        var length: Int,
        var valid: Int,
        var cabinet_id: Int,
        var id: Int,
        var desc: String,
        var type_desc: String
    )
}
