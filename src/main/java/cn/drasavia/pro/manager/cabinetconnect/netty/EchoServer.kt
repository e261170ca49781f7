/*
 * Runs a Netty TCP server on Constants.NETTY_PORT. Each accepted connection's pipeline encodes
 * outgoing strings as UTF-8, splits incoming bytes into lines, and passes each decoded line to
 * EchoServerHandler. Only one client channel is tracked. The handler stores the newest active
 * connection and sets connectStatus, and sendMsg writes only to that channel. start blocks its
 * thread until the server channel closes, then releases both event loop groups. setListener must
 * be called before clients connect, because each pipeline takes the listener at connection time.
 */
package cn.drasavia.pro.manager.cabinetconnect.netty

import cn.drasavia.pro.manager.Constants
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.util.CharsetUtil
import java.net.InetSocketAddress

/**
 * TCP 服务端，按行收发字符串
 */
object EchoServer {
    private val TAG = javaClass.simpleName
    // 一行(一条加密消息)的最大长度, 超过的行被丢弃并断开该连接
    private const val MAX_LINE = 4 * 1024 * 1024
    /**
     * Accepts incoming connections on a single thread, while workerGroup handles the I/O of the
     * accepted channels.
     */
    private var bossGroup: EventLoopGroup? = null
    @Volatile
    private var channel: Channel? = null
    private var workerGroup: EventLoopGroup? = null
    private var isServerStart = false
    @Volatile
    var connectStatus = false // 标识是否有客户端连接

    /**
     * This is read inside initChannel, so a newly set listener reaches only connections accepted
     * afterwards.
     */
    private var listener: NettyListener? = null

    fun start() {
        bossGroup = NioEventLoopGroup(1)
        workerGroup = NioEventLoopGroup()
        try {
            val b = ServerBootstrap()
            b.group(bossGroup!!, workerGroup!!)
                    .channel(NioServerSocketChannel::class.java)
                    .localAddress(InetSocketAddress(Constants.NETTY_PORT))
                    // TCP默认开启了 Nagle 算法，该算法的作用是尽可能的发送大数据快，减少网络传输。TCP_NODELAY 参数的作用就是控制是否启用 Nagle 算法。
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        override fun initChannel(ch: SocketChannel) {
                            ch.pipeline().addLast(StringEncoder(CharsetUtil.UTF_8))
                            // The line splitter comes before StringDecoder, so the decoder and
                            // handler see only whole lines, with the delimiter removed.
                            ch.pipeline().addLast(LineBasedFrameDecoder(MAX_LINE))
                            ch.pipeline().addLast(StringDecoder(CharsetUtil.UTF_8))
                            ch.pipeline().addLast(EchoServerHandler(listener))
                        }
                    })
            // This blocks until the port is bound. A bind failure is thrown into the catch block,
            // and the finally block then releases the groups.
            val f = b.bind().sync()
            println(EchoServer::class.java.name + " started and listen on " + f.channel().localAddress())
            isServerStart = true
            // This waits here for the whole life of the server, which is why NettyManager calls
            // start from a background thread.
            f.channel().closeFuture().sync()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block runs on both a bind error and a normal close, so the event loop
            // groups are shut down in either case.
            isServerStart = false
            disconnect()
        }
    }

    /**
     * 断开连接，释放资源
     */
    fun disconnect() {
        workerGroup?.shutdownGracefully()
        bossGroup?.shutdownGracefully()
    }

    /**
     * 发送消息
     */
    fun sendMsg(data: String, listener: ChannelFutureListener): Boolean {
        // A local copy of the volatile field ensures that the null check and the write use the
        // same channel instance.
        val channel = channel
        return if (channel != null && connectStatus && channel.isActive) {
            // The platform separator ends the frame, matching the line-based framing used on
            // receive.
            channel
                    .writeAndFlush(data + System.getProperty("line.separator"))
                    .addListener(listener)
            // true means only that the write was queued. Whether it succeeded is reported later to
            // the listener.
            true
        } else {
            false
        }
    }

    fun setListener(listener: NettyListener) {
        this.listener = listener
    }

    fun setChannel(channel: Channel) {
        this.channel = channel
    }

    /**
     * EchoServerHandler uses this to ignore the closing of a connection that has already been
     * replaced.
     */
    fun isChannel(channel: Channel) = this.channel == channel
}
