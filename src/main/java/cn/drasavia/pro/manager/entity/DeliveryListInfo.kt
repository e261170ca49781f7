/*
 * Holds a count together with an optional list of delivery records. Each record keeps its codes,
 * phones, times and status as strings, except cell_code, which is an Int.
 */
package cn.drasavia.pro.manager.entity

import java.io.Serializable

/**
 * list defaults to null when omitted, so readers must handle null separately from an empty list.
 * count is stored independently and is not derived from the list's size.
 */
data class DeliveryListInfo(var count: Int,
                            var list: List<DeliveryInfo>? = null) : Serializable {

    data class DeliveryInfo(var exp_code: String,
                            var consignee_phone: String,
                            var cell_code: Int,
                            var cell_desc: String,
                            var in_time: String,
                            var courier_phone: String,
                            var status: String)
}
