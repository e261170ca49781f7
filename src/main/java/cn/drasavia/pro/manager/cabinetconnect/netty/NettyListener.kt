/*
 * Callbacks raised by EchoServerHandler for a new channel, for each received line, and for changes
 * in connection status.
 */
package cn.drasavia.pro.manager.cabinetconnect.netty

import io.netty.channel.Channel

interface NettyListener {
    fun onChannel(channel: Channel)

    fun onMessageResponse(msg: Any)

    /**
     * 连接状态变化回调，1 为已连接，0 为已关闭
     */
    fun onServiceStatusConnectChanged(statusCode: Int)
}
