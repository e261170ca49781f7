/*
 * Row holder whose setters all go through getView, which looks each id up in itemView once and
 * then serves it from the SparseArray.
 */
package cn.drasavia.pro.manager.base

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * 列表通用 ViewHolder, 按 id 缓存子控件
 */
class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    /**
     * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
     * the result is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T =
        (views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T

    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setImageResource(id: Int, resId: Int) {
        getView<ImageView>(id).setImageResource(resId)
    }

    fun setTextViewColor(id: Int, color: Int) {
        getView<TextView>(id).setTextColor(color)
    }

    fun setVisibility(id: Int, visibility: Int) {
        getView<View>(id).visibility = visibility
    }
}
