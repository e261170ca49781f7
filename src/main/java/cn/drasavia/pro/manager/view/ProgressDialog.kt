/*
 * Shows a loading dialog with optional text. A non-cancelable dialog is switched to cancelable by
 * a delayed runnable posted on the app handler. show posts the runnable and dismiss removes it, so
 * a dismissed dialog leaves no pending callback.
 */
package cn.drasavia.pro.manager.view

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

import cn.drasavia.pro.manager.App
import cn.drasavia.pro.manager.R

class ProgressDialog(activity: Activity, private var content: String? = null, private var dialogCancelAble: Boolean = true) : Dialog(activity, R.style.ProgressDialog) {
    private val mContentView: View = layoutInflater.inflate(R.layout.common_progress_dialog, null)
    private var enableClose: (() -> Unit)? = null
    private val enableCloseRunnable = Runnable { enableClose?.invoke() }

    init {
        setContentView(mContentView)
        mContentView.setBackgroundResource(R.drawable.shape_progress_dialog_bg)
        setCanceledOnTouchOutside(false)
        // Stored as a lambda that enableCloseRunnable invokes. The runnable field is a single
        // instance, so removeCallbacks in dismiss matches the one that was posted.
        enableClose = { setCancelable(true) }
    }

    override fun show() {
        if (content != null) {
            findViewById<TextView>(R.id.tv_progress_content).text = content
            findViewById<TextView>(R.id.tv_progress_content).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_progress_content).visibility = View.GONE
        }
        setCancelable(dialogCancelAble)
        if (!dialogCancelAble) {
            // a non-cancelable dialog becomes cancelable after 10 s
            App.mApp.handler.postDelayed(enableCloseRunnable, 10000)
        }
        super.show()
    }

    override fun dismiss() {
        App.mApp.handler.removeCallbacks(enableCloseRunnable)
        super.dismiss()
    }

    /**
     * The new text is kept in the field, so later calls to plain show reuse it, and null hides the
     * text view.
     */
    fun show(content: String?) {
        this.content = content
        this.show()
    }
}
