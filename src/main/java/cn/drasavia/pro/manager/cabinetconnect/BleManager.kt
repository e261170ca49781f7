/*
 * Wraps the FastBle library's singleton so callers can set up Bluetooth LE, scan, connect,
 * exchange messages and tear down through optional Kotlin lambdas instead of callback classes.
 * init must run first, because it binds the library to the application and sets the packet size,
 * the timeouts and the scan rule. Outgoing strings are encrypted with DesUtil and written to one
 * characteristic. Incoming notifications from a sibling characteristic arrive in chunks, which are
 * buffered in the shared list between "start" and "end" markers and then joined, decrypted and
 * parsed into ToManagerInfo. destroy disconnects every device before it releases the library.
 */
package cn.drasavia.pro.manager.cabinetconnect

import android.bluetooth.BluetoothGatt
import android.util.Log
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.entity.ToManagerInfo
import cn.drasavia.pro.manager.utils.DesUtil
import com.clj.fastble.BleManager as FastBleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.google.gson.Gson

object BleManager {
    val TAG = this::class.java.simpleName
    /**
     * Holds the chunks received since the buffer was last cleared, which happens on "start" and
     * after each "end". Chunks that arrive before any "start" are therefore kept and become part
     * of the next joined message.
     */
    var list = ArrayList<ByteArray>()

    fun init() {
        FastBleManager.getInstance().apply {
            init(App.mApp)
            // enableLog returns the manager, so the chain configures it. Writes longer than 20
            // bytes are split into 20-byte packets, connecting gives up after 10 s and other
            // operations time out after 5 s.
            enableLog(false)
                .setSplitWriteNum(20)
                .setConnectOverTime(10 * 1000L)
                .setOperateTimeout(5 * 1000)
        }
        // A scan stops on its own after 10 s, and onScanFinished then reports what was found.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(10 * 1000L)              // 扫描超时时间
            .build()
        FastBleManager.getInstance().initScanRule(scanRuleConfig)
    }

    fun openBT(open: (() -> Unit)? = null, close: (() -> Unit)? = null) {
        FastBleManager.getInstance().apply {
            // Only reports the adapter's current state; neither branch turns Bluetooth on.
            if (isBlueEnable) {
                open?.invoke()
            } else {
                close?.invoke()
            }
        }
    }

    fun checkIsConnect(bleDevice: BleDevice?, connected: (() -> Unit)? = null, unConnected: (() -> Unit)? = null) {
        FastBleManager.getInstance().apply {
            if (isConnected(bleDevice)) {
                connected?.invoke()
            } else {
                unConnected?.invoke()
            }
        }
    }

    /**
     * start receives whether the scan could begin, scanning fires once per device found, and
     * finish gets the collected list after the timeout set in init.
     */
    fun startScan(
        start: ((success: Boolean) -> Unit)? = null,
        scanning: ((bleDevice: BleDevice) -> Unit)? = null,
        finish: ((scanResultList: List<BleDevice>) -> Unit)? = null
    ) {
        FastBleManager.getInstance().apply {
            scan(object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    start?.invoke(success)
                }

                override fun onScanning(bleDevice: BleDevice) {
                    scanning?.invoke(bleDevice)
                }

                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    finish?.invoke(scanResultList)
                }
            })
        }
    }

    /**
     * The GATT handle from the library is dropped, so callers only see the device and the status.
     * disConnected passes on the library's isActiveDisConnected flag unchanged.
     */
    fun connect(
        bleDevice: BleDevice,
        start: (() -> Unit)? = null,
        fail: ((exception: BleException) -> Unit)? = null,
        success: ((bleDevice: BleDevice, status: Int) -> Unit)? = null,
        disConnected: ((isActiveDisConnected: Boolean) -> Unit)? = null
    ) {
        FastBleManager.getInstance().apply {
            connect(bleDevice, object : BleGattCallback() {
                override fun onStartConnect() {
                    start?.invoke()
                }

                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    fail?.invoke(exception)
                }

                override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                    success?.invoke(bleDevice, status)
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    disConnected?.invoke(isActiveDisConnected)
                }
            })
        }
    }

    /**
     * callback runs only for messages that decrypt and parse. Whether the subscription succeeded
     * or failed is only logged, so callers cannot observe it.
     */
    fun notify(bleDevice: BleDevice?, callback: (toManagerInfo: ToManagerInfo) -> Unit) {
        FastBleManager.getInstance().apply {
            notify(
                bleDevice,
                "0000181C-0000-1000-8000-00805F9B34FF",
                "0000C101-0000-1000-8000-00805F9B3402",
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {
                        Log.d(TAG, "监听柜体消息成功")
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        Log.d(TAG, "监听柜体消息失败")
                    }

                    // 分段消息以 "start" 开始、以 "end" 结束，收到 "end" 后拼接并解密
                    override fun onCharacteristicChanged(data: ByteArray?) {
                        data?.let {
                            Log.d(TAG, "收到消息(分段):${String(data)}")
                            // Each chunk is compared as a whole string, so a marker only counts
                            // when it arrives alone in its own notification. For example, the
                            // chunks "start", "ab", "cd", "end" give the message "abcd".
                            when (String(data)) {
                                "start" -> {
                                    list.clear()
                                }
                                "end" -> {
                                    // The buffer size is the sum of the chunk lengths. Chunks of
                                    // 20, 20 and 7 bytes give a 47-byte buffer, filled in arrival
                                    // order while destPos moves from 0 to 20 to 40.
                                    val message = ByteArray(list.map { it.size }.sum())
                                    var destPos = 0
                                    list.forEach {
                                        System.arraycopy(it, 0, message, destPos, it.size)
                                        destPos += it.size
                                    }
                                    // 解不开或不是 JSON 的消息丢弃, 不交给界面
                                    val toManagerInfo = try {
                                        val json = DesUtil.getInstatce().decrypt(String(message))
                                        Log.d(TAG, "收到消息(整体): $json")
                                        Gson().fromJson<ToManagerInfo>(json, ToManagerInfo::class.java)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        null
                                    }
                                    // The null check covers both the catch branch and a null
                                    // result from parsing.
                                    if (toManagerInfo != null) callback(toManagerInfo)
                                    // Clearing here as well means a following message that lacks
                                    // "start" still begins from an empty buffer.
                                    list.clear()
                                }
                                else -> {
                                    list.add(data)
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * Nothing is written when encrypt returns null. Otherwise the ciphertext's bytes are sent in
     * 20-byte packets, as set in init. The outcome is only logged, with onWriteSuccess firing once
     * per packet with its current and total counts.
     */
    fun sendMsg(bleDevice: BleDevice?, data: String) {
        Log.d(TAG, "发送消息(整体)=> $data")
        DesUtil.getInstatce().encrypt(data)?.also {
            FastBleManager.getInstance().apply {
                write(
                    bleDevice,
                    "0000181C-0000-1000-8000-00805F9B34FF",
                    "0000C101-0000-1000-8000-00805F9B3403",
                    it.toByteArray(), object : BleWriteCallback() {
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                            // 发送数据到设备成功
                            Log.d(
                                TAG,
                                "发送成功(分段)=>total:$total,current:$current,data:${String(justWrite!!)}"
                            )
                        }

                        override fun onWriteFailure(exception: BleException?) {
                            // 发送数据到设备失败
                            Log.d(TAG, "发送失败:${exception?.description}")
                        }
                    })
            }
        }
    }

    fun disConnected(bleDevice: BleDevice) {
        FastBleManager.getInstance().disconnect(bleDevice)
    }

    /**
     * All devices are disconnected first, and only then is the library singleton released.
     */
    fun destroy() {
        FastBleManager.getInstance().disconnectAllDevice()
        FastBleManager.getInstance().destroy()
    }

}
