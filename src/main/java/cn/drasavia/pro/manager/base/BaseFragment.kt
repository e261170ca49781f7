/*
 * Base for fragments: onCreateView inflates initLayout() without attaching it, because the
 * fragment manager adds the returned view itself. onViewCreated then calls initView() and
 * initData() once the view exists, so both can look up child views.
 */
package cn.drasavia.pro.manager.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Fragment 基类: 加载 initLayout() 的布局, 视图创建后依次调用 initView() 和 initData()
 */
abstract class BaseFragment : Fragment() {

    abstract fun initLayout(): Int

    open fun initView() {
    }

    open fun initData() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(initLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }
}
