/*
 * Plain holder of three required Int values: status, code and type.
 */
package cn.drasavia.pro.manager.entity

data class BoxUseInfo(var status: Int, var code: Int, var type: Int)
