/*
 * Counts of boxes by state plus a total, each defaulting to zero.
 */
package cn.drasavia.pro.manager.entity

data class BoxInventoryStatus(
        var free: Int = 0,
        var used: Int = 0,
        var error: Int = 0,
        var total: Int = 0)
