/*
 * Base for screens: onCreate registers the activity with App, sets the layout from initLayout(),
 * then runs initView() before initData(). onDestroy unregisters it before the platform teardown.
 * Subclasses that override initView() must call super, or they lose the toolbar back arrow.
 */
package cn.drasavia.pro.manager.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R

/**
 * 界面基类: 设置布局, 依次调用 initView() 和 initData(), 并在 App 中登记, 以便 finishAllActivity() 关闭全部界面
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun initLayout(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.mApp.addActivity(this)
        setContentView(initLayout())
        initView()
        initData()
    }

    open fun initView() {
        initToolbar()
    }

    open fun initData() {
    }

    /**
     * 标题栏: 返回箭头关闭当前界面, 标题写在 tv_title
     */
    fun initToolbar() {
        // Layouts without a view of id toolbar get null here, and the toolbar setup is skipped.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            it.setNavigationIcon(R.drawable.ic_back)
            it.setNavigationOnClickListener { finish() }
        }
    }

    override fun onDestroy() {
        App.mApp.delActivity(this)
        super.onDestroy()
    }
}
