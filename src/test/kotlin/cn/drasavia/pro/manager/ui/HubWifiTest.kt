package cn.drasavia.pro.manager.ui

import android.widget.TextView
import cn.drasavia.pro.manager.R
import cn.drasavia.pro.manager.closeAll
import cn.drasavia.pro.manager.login
import cn.drasavia.pro.manager.ui.activity.ManagerActivity
import cn.drasavia.pro.manager.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cabinet.CabinetStub

@RunWith(RobolectricTestRunner::class)
class HubWifiTest {

    @Test
    fun wifiLoginOpensHubAndCabinetConnects() {
        val hub = login(2, ManagerActivity::class.java)
        val cabinet = CabinetStub.wifi("127.0.0.1", 6666, null)
        try {
            val state = hub.findViewById<TextView>(R.id.tv_connect_state)
            waitUntil { state.text == "柜体已连接" }
            cabinet.stop()
            waitUntil { state.text == "柜体未连接" }
        } finally {
            cabinet.stop()
            closeAll()
        }
    }
}
