/*
 * Pairs a login ID string with a number string as a plain data holder.
 */
package cn.drasavia.pro.manager.entity

data class GoodsNumber(var loginID: String,
                       var number: String)
