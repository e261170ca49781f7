/*
 * The delegate caches no value: each get reads the config file, so a value written through another
 * Preference with the same name is seen at once. apply() updates memory immediately and writes to
 * disk in the background.
 */
package cn.drasavia.pro.manager.utils

import android.content.Context
import cn.drasavia.pro.manager.App
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences 属性委托: 读写名为 name 的整数配置项, 未保存过时读到 default
 */
class Preference(private val name: String, private val default: Int) : ReadWriteProperty<Any?, Int> {

    private val prefs by lazy { App.mContext.getSharedPreferences("config", Context.MODE_PRIVATE) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Int = prefs.getInt(name, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        prefs.edit().putInt(name, value).apply()
    }
}
