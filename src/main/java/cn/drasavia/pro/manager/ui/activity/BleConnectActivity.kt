/*
 * Scans for nearby Bluetooth LE devices, lists the ones with names, and either connects to a
 * tapped device or opens ManagerActivity for one that is already connected. Scanning always goes
 * through checkPermission: location permission first, then on Android M and above an enabled
 * location service, then Bluetooth switched on. The permission and settings results come back
 * through onRequestPermissionsResult and onActivityResult, which resume the scan. The adapter
 * holds the device list, and the loading dialog stays up while a scan or connection attempt runs.
 */
package cn.drasavia.pro.manager.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.checkGPSIsOpen
import cn.drasavia.pro.manager.goActivity
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.ui.adapter.BleConnectAdapter
import cn.drasavia.pro.manager.view.CommonDialog
import cn.drasavia.pro.manager.view.ProgressDialog
import com.clj.fastble.data.BleDevice
import kotlinx.android.synthetic.main.activity_ble_connect.*

class BleConnectActivity : BaseActivity() {

    // These request codes tell the results apart in onActivityResult and
    // onRequestPermissionsResult.
    internal val REQUEST_CODE_OPEN_GPS = 1
    private val REQUEST_CODE_PERMISSION_LOCATION = 2
    private val REQUEST_CODE_OPEN_BLUETOOTH = 3

    internal val adapter: BleConnectAdapter by lazy { BleConnectAdapter(this) }

    internal val loading: ProgressDialog by lazy { ProgressDialog(this, null, false) }

    // Confirming a rescan destroys every connection before checking permissions again, because a
    // new scan clears the list.
    private val rescanDialog: Dialog by lazy {
        CommonDialog(this)
                .setDialogTitle("温馨提示")
                .setDialogMessage("重新扫描将断开所有已有连接,请确认!")
                .setRightBtnClick {
                    it.dismiss()
                    BleManager.destroy()
                    checkPermission()
                }
    }

    private val gpsDialog: Dialog by lazy {
        CommonDialog(this)
                .setDialogTitle("温馨提示")
                .setDialogMessage("当前手机扫描蓝牙设备需要打开定位功能")
                .setRightText("去打开")
                .setRightBtnClick {
                    it.dismiss()
                    // The result comes back to onActivityResult with REQUEST_CODE_OPEN_GPS.
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_OPEN_GPS)
                }
    }

    override fun initLayout(): Int {
        return R.layout.activity_ble_connect
    }

    override fun initView() {
        super.initView()

        tv_title.text = "蓝牙设备(柜体)选择"

        iv_right.setImageResource(R.drawable.ic_refresh)
        iv_right.visibility = View.VISIBLE
        iv_right.setOnClickListener {
            // An empty list has no connections to lose, so the scan starts without asking for
            // confirmation.
            if(adapter.itemCount == 0){
                checkPermission()
            }else{
                rescanDialog.show()
            }
        }

        val layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager

        adapter.setItemClickListener {
            val item = adapter[it]
            //如果已连接,则跳转至管理页·否则再连接
            BleManager.checkIsConnect(item, {
                val bundle = Bundle()
                bundle.putParcelable("key_bledevice", item)
                goActivity(ManagerActivity::class.java, false, bundle)
            }, { connect(item) })
        }

        // The row is removed whether or not it was connected, and it is disconnected only when
        // checkIsConnect finds it connected.
        adapter.setChildClickListener(arrayListOf(R.id.iv_disconnect)) { _, item, _ ->
            // 已连接则断开连接,并从列表中移除
            BleManager.checkIsConnect(item, {
                BleManager.disConnected(item)
            })
            adapter.remove(item)
        }

        recycler_view.adapter = adapter
    }

    override fun initData() {
        //申请权限
        checkPermission()
    }

    //检查权限
    internal fun checkPermission() {
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // On API 23 and above the scan waits for location services to be on; on older versions
            // it starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                gpsDialog.show()
            } else {
                //开启扫描
                startScan()
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_PERMISSION_LOCATION)
        }
    }

    private fun startScan(){
        BleManager.openBT({
            // The start callback clears the old results and shows the loading dialog. Each device
            // found is added only if its name is neither null nor empty, and the finish callback
            // hides the dialog.
            BleManager.startScan({
                loading.show("扫描中...")
                adapter.clear()
            }, {
                if (!it.name.isNullOrEmpty()) {
                    adapter.add(it)
                }
            }, {
                loading.dismiss()
            })
        }, {
            // If the second openBT callback fires, the user is sent to Bluetooth settings, and
            // onActivityResult rescans once Bluetooth is enabled.
            toast("等待蓝牙开启后请重新扫描")
            startActivityForResult(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_CODE_OPEN_BLUETOOTH)
        })
    }

    internal fun connect(bleDevice: BleDevice) {
        BleManager.connect(bleDevice, {
            loading.show("连接中...")
        }, {
            toast("连接失败:${it.description}")
            loading.dismiss()
        }, { _, _ ->
            toast("连接成功")
            loading.dismiss()
            // Refreshing all rows lets the connected device's row show its new state.
            adapter.notifyDataSetChanged()
        }, {
            // When the flag is true, only the rows are redrawn. When it is false, the whole list
            // is dropped.
            if (it) {
                //主动断开已连接
                adapter.notifyDataSetChanged()
                toast("连接断开(主动)")
            } else {
                //当被动断开的时候,清空当前adapter
                adapter.clear()
                toast("连接断开(被动)")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored here, so the scan restarts only if location is actually on after
        // returning from settings.
        if (requestCode == REQUEST_CODE_OPEN_GPS && checkGPSIsOpen()) {
            startScan()
        } else if (requestCode == REQUEST_CODE_OPEN_BLUETOOTH) {
            // The Bluetooth state is read from the library's singleton directly, not from the
            // app's BleManager wrapper.
            val bleManager = com.clj.fastble.BleManager.getInstance()
            if (bleManager.isBlueEnable) {
                startScan()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION && grantResults.isNotEmpty()) {
            // Only one permission is requested, so normally there is a single entry here. A denial
            // does nothing, and the user has to tap refresh to ask again.
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                        gpsDialog.show()
                    } else {
                        startScan()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        //断开全部连接
        BleManager.destroy()
        // The dialogs are dismissed before super.onDestroy so they do not outlive the activity's
        // window.
        gpsDialog.dismiss()
        loading.dismiss()
        super.onDestroy()
    }
}
