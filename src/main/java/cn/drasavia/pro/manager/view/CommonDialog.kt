/*
 * Builds a two-button confirmation dialog from the common_dialog layout and lets callers configure
 * it through chained setters, each of which edits one view and returns the same dialog. By default
 * both buttons dismiss the dialog through onClick. The click setters replace that listener on one
 * button, so callers configure the dialog first and then call show.
 */
package cn.drasavia.pro.manager.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import cn.drasavia.pro.manager.R

class CommonDialog(context: Context) : Dialog(context, R.style.CustomDialog), View.OnClickListener {

    /**
     * Registering this class as the listener for both buttons gives the default dismiss-on-click,
     * which setLeftBtnClick or setRightBtnClick later overwrite.
     */
    init {
        setContentView(R.layout.common_dialog)
        findViewById<Button>(R.id.dialog_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.dialog_ok).setOnClickListener(this)
    }

    fun setDialogTitle(title: String): CommonDialog {
        findViewById<TextView>(R.id.dialog_title).text = title
        return this
    }

    fun setDialogMessage(message: String): CommonDialog {
        findViewById<TextView>(R.id.dialog_message).text = message
        return this
    }

    fun setDialogMessageGravity(gravity: Int): CommonDialog {
        findViewById<TextView>(R.id.dialog_message).gravity = gravity
        return this
    }

    fun setLeftText(text: String): CommonDialog {
        findViewById<Button>(R.id.dialog_cancel).text = text
        return this
    }

    fun setRightText(text: String): CommonDialog {
        findViewById<Button>(R.id.dialog_ok).text = text
        return this
    }

    fun setLeftBtnColor(color: Int): CommonDialog {
        findViewById<Button>(R.id.dialog_cancel).setTextColor(color)
        return this
    }

    fun setRightBtnColor(color: Int): CommonDialog {
        findViewById<Button>(R.id.dialog_ok).setTextColor(color)
        return this
    }

    /**
     * The callback receives this dialog and replaces the dismiss listener, so the dialog stays
     * open unless the callback dismisses it.
     */
    fun setLeftBtnClick(click: (CommonDialog) -> Unit): CommonDialog {
        findViewById<Button>(R.id.dialog_cancel).setOnClickListener { click(this) }
        return this
    }

    fun setRightBtnClick(click: (CommonDialog) -> Unit): CommonDialog {
        findViewById<Button>(R.id.dialog_ok).setOnClickListener { click(this) }
        return this
    }

    /**
     * False uses GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
     */
    fun setLeftVisiable(visiable: Boolean): CommonDialog {
        findViewById<Button>(R.id.dialog_cancel).visibility = if (visiable) View.VISIBLE else View.GONE
        return this
    }

    fun setRightVisiable(visiable: Boolean): CommonDialog {
        findViewById<Button>(R.id.dialog_ok).visibility = if (visiable) View.VISIBLE else View.GONE
        return this
    }

    override fun onClick(v: View) {
        this@CommonDialog.dismiss()
    }
}
