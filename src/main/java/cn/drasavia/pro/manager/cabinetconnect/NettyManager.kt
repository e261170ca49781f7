/*
 * Lets an Activity run the singleton EchoServer and exchange encrypted messages with one connected
 * client. startServer registers a listener and then starts the server on a background thread. Each
 * callback is moved onto the UI thread, and there each incoming line is decrypted and parsed into
 * a ToManagerInfo before it reaches response. sendMsg encrypts the outgoing text and strips line
 * separators from it, and it sends only while EchoServer.connectStatus is true. checkIsConnect
 * reads the same flag. destroy shuts down the server's event loop groups.
 */
package cn.drasavia.pro.manager.cabinetconnect

import android.app.Activity
import android.util.Log
import cn.drasavia.pro.manager.cabinetconnect.netty.EchoServer
import cn.drasavia.pro.manager.cabinetconnect.netty.NettyListener
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.utils.DesUtil
import com.google.gson.Gson
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import kotlin.concurrent.thread

object NettyManager {
    val TAG = javaClass.simpleName
    fun startServer(act: Activity, response: (info: ToManagerInfo) -> Unit, changed: (StatusCode: Int) -> Unit) {
        // EchoServer.start blocks until the server channel closes, so it must not run on the
        // caller's thread.
        thread {
            //添加事件的监听
            EchoServer.setListener(object : NettyListener {
                override fun onChannel(channel: Channel) {
                    act.runOnUiThread {
                        EchoServer.setChannel(channel)
                    }
                }

                /**
                 * 当服务状态发生变化时触发
                 */

                override fun onServiceStatusConnectChanged(statusCode: Int) {
                    act.runOnUiThread {
                        changed(statusCode)
                    }
                }

                /**
                 * 解密收到的消息并转换为 ToManagerInfo
                 */
                override fun onMessageResponse(msg: Any) {
                    act.runOnUiThread {
                        // 解不开或不是 JSON 的消息丢弃, 不交给界面
                        val toManagerInfo = try {
                            // A failure in decrypting or parsing is caught below, and the message
                            // becomes null, so a malformed line never reaches response.
                            val json = DesUtil.getInstatce().decrypt(msg.toString())
                            Log.d(TAG, "收到消息(整体): $json")
                            Gson().fromJson(json, ToManagerInfo::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        if (toManagerInfo != null) response(toManagerInfo)
                    }
                }

            })
            EchoServer.start()
        }
    }

    fun sendMsg(msg: String) {
        // With no client connected, the message is dropped without notice, and no send callback
        // runs.
        if (EchoServer.connectStatus) {
            val encrypt = DesUtil.getInstatce().encrypt(msg)
            if (encrypt != null) {
                // Incoming data is split into frames at line endings, so a separator left inside
                // the ciphertext would make the receiver read one message as two lines.
                val line = encrypt.replace(System.getProperty("line.separator"), "")
                // The Boolean result is ignored. If the channel is no longer active,
                // EchoServer.sendMsg returns false and this logging listener never runs.
                EchoServer.sendMsg(line, ChannelFutureListener { future ->
                    Log.d(TAG, if (future.isSuccess) "发送消息成功:$msg" else "发送消息失败:$msg")
                })
            }
        }
    }

    /**
     * Either callback may be null, and the branch whose callback is missing does nothing.
     */
    fun checkIsConnect(connected: (() -> Unit)? = null, unConnected: (() -> Unit)? = null) {
        if (EchoServer.connectStatus) {
            connected?.invoke()
        } else {
            unConnected?.invoke()
        }
    }

    fun destroy(){
        EchoServer.disconnect()
    }
}
