/*
 * Passes Netty events for each client connection on to the NettyListener and keeps EchoServer's
 * current channel and connectStatus up to date. The newest connection to become active is the one
 * EchoServer sends to.
 */
package cn.drasavia.pro.manager.cabinetconnect.netty

import cn.drasavia.pro.manager.Constants
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

@ChannelHandler.Sharable
class EchoServerHandler(private val mListener: NettyListener?) : SimpleChannelInboundHandler<String>() {

    override fun channelRead0(ctx: ChannelHandlerContext,
                              msg: String) {
        mListener?.onMessageResponse(msg)
    }

    /**
     * Closing the channel here leads to channelInactive, which clears connectStatus only if this
     * was the current channel.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        cause.printStackTrace()
        ctx.close()
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        // A new connection replaces the previous one as the send target. The earlier connection is
        // not closed here.
        EchoServer.setChannel(ctx.channel())
        EchoServer.connectStatus = true
        mListener?.onChannel(ctx.channel())
        // 1: 已经连接
        mListener?.onServiceStatusConnectChanged(Constants.STATUS_CONNECT_SUCCESS)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        // 只有当前连接关闭才算断开; 已被新连接取代的旧连接关闭时不动状态
        if (!EchoServer.isChannel(ctx.channel())) return
        EchoServer.connectStatus = false
        // 0: 已经关闭
        mListener?.onServiceStatusConnectChanged(Constants.STATUS_CONNECT_CLOSED)
    }
}
