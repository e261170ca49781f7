/*
 * Shows a map, takes a single high-accuracy location fix and draws a 300 m circle around it. The
 * user can drag the map to fine-tune the point, but only inside that circle. The result can be
 * shared through the DingTalk share SDK, either as text (cabinet code plus coordinates) or as a
 * map screenshot. `onCreate` starts locating, and `onLocationChanged` stores `mlocation` and
 * creates or moves `mcircle`. `onCameraChangeFinish` checks every later pan against that circle.
 * The map view's lifecycle calls are forwarded from the activity's own callbacks.
 */
package cn.drasavia.pro.manager.ui.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.base.BaseActivity
import cn.drasavia.pro.manager.closeKeyBord
import cn.drasavia.pro.manager.toast
import cn.drasavia.pro.manager.utils.NetUtils
import cn.drasavia.pro.manager.view.ProgressDialog
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import com.android.dingtalk.share.ddsharemodule.IDDShareApi
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage
import com.android.dingtalk.share.ddsharemodule.message.DDTextMessage
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD
import kotlinx.android.synthetic.main.activity_location.*

class LocationActivity : BaseActivity(), AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, AMapLocationListener, View.OnClickListener {
    private var aMap: AMap? = null
    private var client: AMapLocationClient? = null
    // Assigned only on a successful fix. `onCameraChangeFinish` reads it only when `mcircle`
    // exists, and `mcircle` is created only after this is set.
    private lateinit var mlocation: LatLng
    private var mcircle: Circle? = null
    private var shareApi: IDDShareApi? = null
    // Built on first use. Because `onDestroy` calls `dismiss()`, the dialog is also created then
    // if it was never shown.
    private val loading: ProgressDialog by lazy { ProgressDialog(this, null, false) }

    override fun initLayout(): Int {
        return R.layout.activity_location
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        tv_title.text = "柜体定位"
        btn_location.setOnClickListener(this)
        share_text.setOnClickListener(this)
        share_image.setOnClickListener(this)
        // The map view must receive the saved state before `map.map` is read on the next line.
        map.onCreate(savedInstanceState)
        aMap = map.map
        aMap?.let {
            it.uiSettings.isZoomControlsEnabled = false
            it.uiSettings.isRotateGesturesEnabled = false
            it.uiSettings.isTiltGesturesEnabled = false
            it.setOnCameraChangeListener(this)
            it.setOnMapLoadedListener(this)
        }
        client = AMapLocationClient(applicationContext)
        client?.setLocationListener(this)
        startLocation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        client?.onDestroy()
        client = null
        shareApi = null
        loading.dismiss()
        super.onDestroy()
        map.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_location -> {
                startLocation()
            }
            R.id.share_text -> {
                // Disables the button for 1000 ms so repeated taps within that second start no
                // second share.
                share_text.isEnabled = false
                App.mApp.handler.postDelayed({
                    share_text.isEnabled = true
                }, 1000)
                val cabinetCode = et_cabinet_code.text.toString()
                // A code made only of spaces counts as empty and gets the prompt toast; nothing is
                // shared.
                if (cabinetCode.trim().isNotEmpty()) {
                    if (!NetUtils.isConnected(this)) {
                        this.toast("网络异常,请检查网络!")
                    } else if (initShareApi()) {
                        shareTextMessage()
                    }
                } else {
                    this.toast("请输入柜体编号")
                }
            }
            R.id.share_image -> {
                share_image.isEnabled = false
                App.mApp.handler.postDelayed({
                    share_image.isEnabled = true
                }, 1000)
                val cabinetCode = et_cabinet_code.text.toString()
                if (cabinetCode.trim().isNotEmpty()) {
                    if (!NetUtils.isConnected(this)) {
                        this.toast("网络异常,请检查网络!")
                    } else if (initShareApi()) {
                        // Closes the keyboard and shows the dialog, then waits 500 ms before
                        // taking the screenshot. The dialog is dismissed in the screenshot
                        // callback, not here.
                        this.closeKeyBord(et_cabinet_code)
                        loading.show("分享...")
                        App.mApp.handler.postDelayed({
                            shareImage()
                        }, 500)
                    }
                } else {
                    this.toast("请输入柜体编号")
                }
            }
            else -> {
            }
        }
    }

    private fun startLocation() {
        //声明AMapLocationClientOption对象
        val mOption = AMapLocationClientOption()
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式
        mOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        // The timeout is 30000 ms, which is 30 s.
        mOption.httpTimeOut = 30000
        //设置是否返回地址信息（默认返回地址信息）
        mOption.isNeedAddress = true
        // With caching off and once-only mode, each call yields one fresh fix and then stops. The
        // location button calls this again for another fix.
        mOption.isLocationCacheEnable = false
        mOption.isOnceLocation = true
        client?.let {
            //给定位客户端对象设置定位参数
            it.setLocationOption(mOption)
            //启动定位
            it.startLocation()
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        // On null or a non-zero error code, `mlocation` and the circle stay as they were. A failed
        // first attempt therefore leaves no circle, and the next pan triggers relocation.
        if (aMapLocation == null) {
            this.toast("定位失败,请重试")
        } else if (aMapLocation.errorCode != 0) {
            tv_location.text = "定位失败\n错误码: ${aMapLocation.errorCode}\n错误描述: ${aMapLocation.errorInfo}"
        } else {
            mlocation = LatLng(aMapLocation.latitude, aMapLocation.longitude)
            setContent(aMapLocation.longitude, aMapLocation.latitude)
            // Centres the camera on the fix at zoom level 17.
            aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(mlocation, 17f))
            // The first successful fix adds the 300 m circle. Later fixes only move its centre, so
            // there is never more than one circle.
            mcircle?.let {
                it.center = mlocation
            } ?: apply {
                mcircle = aMap?.addCircle(CircleOptions().center(mlocation)
                        .radius(300.0).strokeWidth(3f)
                        .strokeColor(Color.parseColor("#666666")))
            }
        }
    }

    override fun onCameraChange(cameraPosition: CameraPosition) {
    }

    // The camera target is the map centre, where the pin from `onMapLoaded` sits. A target 200 m
    // from the fix lies inside the 300 m circle, so its coordinates are shown. At 400 m it lies
    // outside, so the camera snaps back to `mlocation` at zoom 17.
    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        // With no circle (or no map to move back), locate again
        mcircle?.let {
            if (it.contains(cameraPosition.target)) {
                setContent(cameraPosition.target.longitude, cameraPosition.target.latitude)
            } else {
                this.toast("微调距离不可超过300米")
                aMap?.let {
                    it.moveCamera(CameraUpdateFactory.newLatLngZoom(mlocation, 17f))
                }
            }
        } ?: run {
            this.startLocation()
            this.toast("重新定位中....")
        }
    }

    // Converts the camera target to a screen pixel and fixes the marker to that pixel rather than
    // to a coordinate. The pin therefore stays over the map centre while the map is dragged.
    override fun onMapLoaded() {
        aMap?.let {
            val latLng = it.cameraPosition.target
            val screenPosition = it.projection.toScreenLocation(latLng)
            val locationMarker = it.addMarker(MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin))
            )
            locationMarker.setPositionByPixels(screenPosition.x, screenPosition.y)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setContent(long: Double, lat: Double) {
        tv_location?.text = "定位结果\n经度:$long\n纬度:$lat"
    }

//****************************钉钉分享************************

    private fun initShareApi(): Boolean {
        // The API object is created once and reused for all later shares until `onDestroy` clears
        // it.
        if (null == shareApi) {
            shareApi = DDShareApiFactory.createDDShareApi(this, "YOUR_DINGTALK_APP_ID", true)
        }
        // Checks that the app is installed, then that it supports the API. Either failure shows a
        // toast and returns false, so the caller sends nothing.
        if (!shareApi!!.isDDAppInstalled) {
            toast("没有安装钉钉")
            return false
        } else if (!shareApi!!.isDDSupportAPI) {
            toast("不支持分享")
            return false
        }
        return true
    }

    private fun shareImage() {
        // Hides the radius circle so it does not appear in the captured image. The callback shows
        // it again on every outcome.
        mcircle?.let {
            it.isVisible = false
        }
        map.map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
            override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                if (null == bitmap) {
                    this@LocationActivity.toast("截图失败,请重试")
                } else if (status == 0) {
                    this@LocationActivity.toast("地图渲染失败")
                } else {
                    // Halves both dimensions; for example, a 1080×1920 capture becomes 540×960.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
                    val imageObject = DDImageMessage(scaledBitmap)
                    bitmap.recycle()
                    scaledBitmap.recycle()
                    val mediaMessage = DDMediaMessage()
                    mediaMessage.mMediaObject = imageObject
                    val req = SendMessageToDD.Req()
                    req.mMediaMessage = mediaMessage
                    shareApi?.sendReq(req)
                }
                // Runs after success and both failure branches alike, so the circle always
                // reappears and the loading dialog always closes.
                mcircle?.let {
                    it.isVisible = true
                }
                loading.dismiss()
            }

            override fun onMapScreenShot(bitmap: Bitmap?) {

            }
        })
    }

    private fun shareTextMessage() {
        // Uses whatever the location view currently shows. That may be the failure text from
        // `onLocationChanged` if no fix has succeeded yet.
        val message = tv_location?.text.toString().trim()
        val cabinetCode = et_cabinet_code.text.toString().trim()
        val textObject = DDTextMessage()
        // The text puts the cabinet-code line first, followed by the location text on the next
        // lines.
        textObject.mText = "柜体编号: $cabinetCode\n$message"
        val mediaMessage = DDMediaMessage()
        mediaMessage.mMediaObject = textObject
        val req = SendMessageToDD.Req()
        req.mMediaMessage = mediaMessage
        shareApi?.sendReq(req)
    }
}
