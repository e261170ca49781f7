/*
 * Sets up the application: at startup it publishes itself and its application context through the
 * companion properties and calls BleManager.init(). It also holds the current login info and
 * cabinet code in memory. It keeps a stack of open activities, so finishAllActivity can close them
 * from newest to oldest.
 */
package cn.drasavia.pro.manager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication

import cn.drasavia.pro.manager.cabinetconnect.BleManager
import cn.drasavia.pro.manager.entity.LoginInfo

import java.util.LinkedList

import kotlin.properties.Delegates

class App : MultiDexApplication() {

    companion object {
        /**
         * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns
         * it, so callers must not touch it earlier.
         */
        var mApp: App by Delegates.notNull()
            private set
        var mContext: Context by Delegates.notNull()
            private set
    }

    var loginInfo: LoginInfo? = null
    var cabinetCode: String? = null

    private val mActs = LinkedList<Activity>()

    override fun onCreate() {
        super.onCreate()

        mApp = this
        mContext = applicationContext

        BleManager.init()
    }

    @Synchronized
    fun addActivity(activity: Activity): Boolean {
        return mActs.add(activity)
    }

    @Synchronized
    fun delActivity(activity: Activity) {
        // Searches from the newest end and compares by identity, so only the most recent matching
        // entry is removed if an activity was added twice.
        for (index in (mActs.size - 1) downTo 0) {
            if (activity === mActs[index]) {
                mActs.removeAt(index)
                break
            }
        }
    }

    fun finishAllActivity() {
        // Each entry leaves the list before finish() is called, so a delActivity call made while
        // it finishes finds nothing to remove.
        while (mActs.size > 0) {
            val activity = mActs[mActs.size - 1]
            mActs.removeAt(mActs.size - 1)
            activity.finish()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext so that classes in the secondary dex files can be loaded
        // before onCreate.
        MultiDex.install(this)
    }

    var handler: Handler = AppHandler()

    /**
     * Bound to the main looper. handleMessage is empty, so plain messages are dropped, but
     * Runnables passed to post still run, because dispatchMessage runs a message's callback
     * without calling handleMessage.
     */
    class AppHandler : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
        }
    }

}
