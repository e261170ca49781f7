/*
 * Holds items in the public data list and binds each row by handing the subclass's convert a
 * ViewHolder that caches child views. Row and child click listeners are stored on the adapter and
 * attached again on every bind, so setChildClickListener only affects rows bound after it is
 * called. Each mutator changes data first and then sends the matching RecyclerView notification.
 */
package cn.drasavia.pro.manager.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 单一布局的列表适配器: 子类只需实现 convert
 */
abstract class BaseListAdapter<T>(context: Context, private val layoutId: Int) : RecyclerView.Adapter<ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    val data = ArrayList<T>()

    private var itemClickListener: ((position: Int) -> Unit)? = null
    private var childIds: List<Int> = emptyList()
    private var childClickListener: ((view: View, item: T, position: Int) -> Unit)? = null

    abstract fun convert(position: Int, helper: ViewHolder, item: T)

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 点击时取当前位置, 删除或排序后仍对应正确的数据
        holder.itemView.setOnClickListener { itemClickListener?.invoke(holder.adapterPosition) }
        // Every id in childIds is expected to exist in the item layout.
        childIds.forEach { id ->
            holder.getView<View>(id).setOnClickListener {
                childClickListener?.invoke(it, data[holder.adapterPosition], holder.adapterPosition)
            }
        }
        convert(position, holder, data[position])
    }

    operator fun get(position: Int): T = data[position]

    fun setItemClickListener(listener: (position: Int) -> Unit) {
        itemClickListener = listener
    }

    fun setChildClickListener(ids: List<Int>, listener: (view: View, item: T, position: Int) -> Unit) {
        childIds = ids
        childClickListener = listener
    }

    fun setData(list: List<T>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun add(item: T) {
        data.add(item)
        // The new item is last, so going from 4 to 5 items reports an insert at index 4.
        notifyItemInserted(data.size - 1)
    }

    fun addAll(list: List<T>) {
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun remove(item: T) {
        val position = data.indexOf(item)
        // indexOf compares with equals, so only the first matching item is removed, and an absent
        // item changes nothing.
        if (position >= 0) remove(position)
    }

    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one move up and their positions change. With 5 items, removing
        // index 1 leaves 4 and rebinds the range that starts at 1 with count 3.
        notifyItemRangeChanged(position, data.size - position)
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }
}
