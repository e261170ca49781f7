/*
 * Holds three required description strings: recharge, charge confirmation and no-pay.
 */
package cn.drasavia.pro.manager.entity

data class DefineDesc(
        var recharge_desc: String,
        var charge_confirm_desc: String,
        var nopay_desc: String
)
