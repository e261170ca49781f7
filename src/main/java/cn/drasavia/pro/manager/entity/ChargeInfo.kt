/*
 * Carries one charge's amounts, fee and detention details and identifiers; being Serializable, it
 * can be put whole into an Intent extra or Bundle.
 */
package cn.drasavia.pro.manager.entity

import java.io.Serializable

data class ChargeInfo(
        var main_balance: Int,
        var settle_amount: Int,
        var delay_fee: Int,
        var use_fee: Int,
        var expire: Int,
        var detention_day: Int,
        var is_detention: Boolean,
        var hint: String,
        var uid: String,
        var phone: String,
        var orderId: String,
        var title: String
) : Serializable
