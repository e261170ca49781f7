/*
 * Shared compile-time constants: connection status and result codes, a timeout, intent and bundle
 * keys, network type codes, BLE UUID strings, Wi-Fi hotspot states, cabinet cell type codes and a
 * port number. Because they are const, their values are copied into the calling code when it is
 * compiled, so any code that reads them must be rebuilt after a change. The private constructor
 * blocks instances, so every value is read through the companion.
 */
package cn.drasavia.pro.manager

class Constants private constructor() {
    companion object {
        const val STATUS_CONNECT_CLOSED = 0//连接断开
        const val STATUS_CONNECT_SUCCESS = 1//连接成功
        /**
         * Evaluated at compile time to 300000. If callers treat it as milliseconds, that is five
         * minutes.
         */
        const val UPLOAD_TIME_OUT = 300 * 1000

        const val APP_ID = "YOUR_APP_ID"
        const val SIGNATURE = "YOUR_SIGNATURE"

        const val INTENT_KEY_TAG = "tag"
        const val INTENT_KEY_LOGINID = "loginID"
        const val INTENT_KEY_DATE = "date"
        const val INTENT_KEY_SUM = "sum"
        const val INTENT_KEY_GOODSINFO = "intent_key_goodsinfo"

        const val KEY_IS_RELOGIN = "key_is_relogin"

        const val KEY_BLEDEVICE = "key_bledevice"

        const val SIGN_KEY = "YOUR_SIGN_KEY"

        // 网络类型
        const val SUCCESS = 0
        const val UNKNOWN_ERROR = 1002
        const val SERVER_ERROR = 1003
        const val NETWORK_ERROR = 1004
        /**
         * The network types are numbered 0 to 4 in a row, so a numeric comparison orders them from
         * invalid to Wi-Fi.
         */
        const val NETWORKTYPE_INVALID = 0
        const val NETWORKTYPE_WAP = 1
        const val NETWORKTYPE_2G = 2
        const val NETWORKTYPE_3G = 3
        const val NETWORKTYPE_WIFI = 4

        // BLE
        const val UUID_SERVER = "0000181C-0000-1000-8000-00805F9B34FF"
        const val UUID_SERVER1 = "0000181C-0000-1000-8000-00805F9B34FA"
        const val UUID_READ = "0000C101-0000-1000-8000-00805F9B3401"
        const val UUID_WRITE = "0000C101-0000-1000-8000-00805F9B3403"
        const val UUID_NOTIFY = "0000C101-0000-1000-8000-00805F9B3402"
        /**
         * 0x2902 is the standard Client Characteristic Configuration Descriptor, which is written
         * to turn notifications on.
         */
        const val UUID_NOTIFY_DESC = "00002902-0000-1000-8000-00805f9b34fb"

        /**
         * Constant value wifi state is disabling
         */
        const val WIFI_AP_STATE_DISABLING = 0

        /**
         * Constant value wifi state is disabled  
         */
        const val WIFI_AP_STATE_DISABLED = 1

        /**
         * Constant value wifi state is enabling  
         */
        const val WIFI_AP_STATE_ENABLING = 2

        /**
         * Constant value wifi state is enabled
         */
        const val WIFI_AP_STATE_ENABLED = 3

        /**
         * cabinet格子 类型
         */
        const val CELL_TYPE_BIG = 10901
        const val CELL_TYPE_MIDDLE = 10902
        const val CELL_TYPE_SMALL = 10903
        const val CELL_TYPE_ULTRA_SMALL = 10904
        const val CELL_TYPE_BIG_X = 10905
        const val CELL_TYPE_MIDDLE_X = 10906
        const val CELL_TYPE_SMALL_X = 10907
        const val CELL_TYPE_ULTRA_SMALL_X = 10908
        const val CELL_TYPE_FILE = 10909
        const val CELL_TYPE_FILE_X = 10910
        const val CELL_TYPE_ULTRA_BIG = 10911
        const val CELL_TYPE_ULTRA_BIG_X = 10912

        const val CONNECT_MODE = "connect_mode"

        const val SIGN_MD5_KEY_STRING = "YOUR_SIGN_KEY"

        const val NETTY_PORT = 6666

    }
}
