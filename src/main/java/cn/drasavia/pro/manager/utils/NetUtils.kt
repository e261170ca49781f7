/*
 * Answers questions about the device's network through ConnectivityManager, WifiManager,
 * TelephonyManager and the kernel ARP table. Most functions take a Context and look up the system
 * service from the application context. When the service or the active network is absent, they
 * fall back to a default: false, 0, an invalid-type constant or a fixed string. getNetWorkType
 * relies on the private isFastMobileNetwork to split mobile links by radio technology. No state is
 * kept between calls.
 */
package cn.drasavia.pro.manager.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Proxy
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import cn.drasavia.pro.manager.Constants
import java.io.BufferedReader
import java.io.FileReader

object NetUtils {

    /**
     * True only when an active network exists, reports connected, and has state CONNECTED; any
     * exception from the lookup is swallowed and yields false.
     */
    fun isConnected(context: Context): Boolean {
        var isConnected = false
        try {
            val connectivityMgr =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (connectivityMgr != null) {
                val info = connectivityMgr.activeNetworkInfo
                if (info != null && info.isConnected) {
                    if (info.state == NetworkInfo.State.CONNECTED)
                        isConnected = true
                }
            }
        } catch (e: Exception) {
        }
        return isConnected
    }

    /**
     * True when the active network is available and of mobile type; unlike isConnected, it does
     * not require the network to be connected.
     */
    fun isGPRSEnable(context: Context): Boolean {
        var isEnable = false
        val connectivityMgr =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var info: NetworkInfo? = null
        if (connectivityMgr != null)
            info = connectivityMgr.activeNetworkInfo
        if (info != null) {
            if (info.isAvailable) {
                if (ConnectivityManager.TYPE_MOBILE == info.type) {
                    isEnable = true
                }
            }
        }
        return isEnable
    }

    /**
     * Same checks as isGPRSEnable but for the Wi-Fi type, so it is false whenever mobile data is
     * the active network, even if Wi-Fi is switched on.
     */
    fun isWifiEnable(context: Context): Boolean {
        var isEnable = false
        val connectivityMgr =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var info: NetworkInfo? = null
        if (connectivityMgr != null)
            info = connectivityMgr.activeNetworkInfo
        if (info != null) {
            if (info.isAvailable) {
                if (ConnectivityManager.TYPE_WIFI == info.type) {
                    isEnable = true
                }
            }
        }
        return isEnable
    }

    fun isWifiAPEnabled(context: Context): Boolean {
        var isApEnabled = false
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifiMgr != null) {
            try {
                // Hidden API, only reachable through reflection
                val method = wifiMgr.javaClass.getMethod("getWifiApState")
                var wifiApState = method.invoke(wifiMgr) as Int
                // States above 10 are shifted down by 10 before the comparison, so 13 is compared
                // as 3; reflection failures are printed and give false.
                wifiApState = if (wifiApState > 10) wifiApState - 10 else wifiApState
                isApEnabled = wifiApState == Constants.WIFI_AP_STATE_ENABLED
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return isApEnabled
    }

    fun getNetworkType(context: Context): String {
        val connectivityMgr =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (connectivityMgr != null) {
            val networkInfo = connectivityMgr.activeNetworkInfo
            // Returns the platform's type name for the active network, or the fixed fallback text
            // when there is none.
            networkInfo?.typeName ?: "未知"
        } else {
            "未知"
        }
    }

    /**
     * Classifies the connected active network as one of the constants. A WIFI type name maps to
     * Wi-Fi. A MOBILE type name maps to WAP when the default proxy host is non-empty, otherwise to
     * 3G or 2G by isFastMobileNetwork. Anything else, or no connection, stays invalid.
     */
    fun getNetWorkType(context: Context): Int {
        var mNetWorkType = Constants.NETWORKTYPE_INVALID
        val connectivityMgr =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityMgr != null) {
            val networkInfo = connectivityMgr.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                val type = networkInfo.typeName
                if (type.equals("WIFI", ignoreCase = true)) {
                    mNetWorkType = Constants.NETWORKTYPE_WIFI
                } else if (type.equals("MOBILE", ignoreCase = true)) {
                    val proxyHost = Proxy.getDefaultHost()
                    mNetWorkType = if (TextUtils.isEmpty(proxyHost))
                        if (isFastMobileNetwork(context)) Constants.NETWORKTYPE_3G else Constants.NETWORKTYPE_2G
                    else
                        Constants.NETWORKTYPE_WAP
                }
            }
        }
        return mNetWorkType
    }

    private fun isFastMobileNetwork(context: Context): Boolean {
        var is3G = false
        val tm = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (tm != null) {
            // Radio types marked true count as fast, LTE included; any type not listed here, like
            // the unknown type, leaves the result false.
            when (tm.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> is3G = false
                TelephonyManager.NETWORK_TYPE_CDMA -> is3G = false
                TelephonyManager.NETWORK_TYPE_EDGE -> is3G = false
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> is3G = true
                TelephonyManager.NETWORK_TYPE_EVDO_A -> is3G = true
                TelephonyManager.NETWORK_TYPE_GPRS -> is3G = false
                TelephonyManager.NETWORK_TYPE_HSDPA -> is3G = true
                TelephonyManager.NETWORK_TYPE_HSPA -> is3G = true
                TelephonyManager.NETWORK_TYPE_HSUPA -> is3G = true
                TelephonyManager.NETWORK_TYPE_UMTS -> is3G = true
                TelephonyManager.NETWORK_TYPE_EHRPD -> is3G = true
                TelephonyManager.NETWORK_TYPE_EVDO_B -> is3G = true
                TelephonyManager.NETWORK_TYPE_HSPAP -> is3G = true
                TelephonyManager.NETWORK_TYPE_IDEN -> is3G = false
                TelephonyManager.NETWORK_TYPE_LTE -> is3G = true
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> is3G = false
            }
        }
        return is3G
    }

    /**
     * Returns the active network's subtype code, or 0 when there is no connected network.
     */
    fun getSubtype(context: Context): Int {
        var ret = 0
        val connectivityMgr =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var info: NetworkInfo? = null
        if (connectivityMgr != null)
            info = connectivityMgr.activeNetworkInfo
        if (info != null) {
            if (info.isConnected) {
                if (info.state == NetworkInfo.State.CONNECTED) {
                    ret = info.subtype
                }
            }
        }
        return ret
    }


    fun getConnectedIP(): ArrayList<String> {
        val connectedIP = ArrayList<String>()
        try {
            // Reads the kernel ARP table line by line; on any read error, the addresses gathered
            // so far are returned.
            BufferedReader(FileReader("/proc/net/arp")).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    // Splitting on single spaces keeps empty fields from padded columns, so the
                    // size check only drops short or blank lines, and the first field is still the
                    // address column.
                    val splitted = line.split(" ")
                    // Skip the header row, which starts with "IP"
                    if (splitted.size >= 4 && !splitted[0].equals("IP", ignoreCase = true)) {
                        connectedIP.add(splitted[0])
                    }
                    line = reader.readLine()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return connectedIP
    }
}
