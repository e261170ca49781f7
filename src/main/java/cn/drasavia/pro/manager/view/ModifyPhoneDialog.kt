/*
 * Shows a dialog for changing a phone number: a text view holds the current number and an edit
 * field takes the new one, which is read back through getDialogEtNewPhone. Setters edit one view
 * each and return the dialog for chaining. Both buttons dismiss by default until a click setter
 * replaces that button's listener.
 */
package cn.drasavia.pro.manager.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.drasavia.pro.manager.R

class ModifyPhoneDialog(context: Context) : Dialog(context, R.style.CustomDialog), View.OnClickListener {

    /**
     * Returns the field content with leading and trailing whitespace trimmed, so " 555 " yields
     * "555".
     */
    fun getDialogEtNewPhone(): String {
        return findViewById<EditText>(R.id.dialog_et_new_phone).text.toString().trim()
    }

    /**
     * Setting the content view here means every setter can find its views straight after
     * construction, before show is called.
     */
    init {
        setContentView(R.layout.modify_phone_dialog)
        findViewById<Button>(R.id.dialog_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.dialog_ok).setOnClickListener(this)
    }

    fun setDialogTitle(title: String): ModifyPhoneDialog {
        findViewById<TextView>(R.id.dialog_title).text = title
        return this
    }

    fun setDialogOldPhone(old_phone: String): ModifyPhoneDialog {
        findViewById<TextView>(R.id.dialog_tv_phone).text = old_phone
        return this
    }

    fun setDialogEtNewPhone(new_phone: String): ModifyPhoneDialog {
        findViewById<EditText>(R.id.dialog_et_new_phone).setText(new_phone)
        return this
    }

    fun setLeftText(text: String): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_cancel).text = text
        return this
    }

    fun setRightText(text: String): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_ok).text = text
        return this
    }

    fun setLeftBtnColor(color: Int): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_cancel).setTextColor(color)
        return this
    }

    fun setRightBtnColor(color: Int): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_ok).setTextColor(color)
        return this
    }

    /**
     * Unlike the right-button setter, this callback is typed with the dialog as receiver, so its
     * body can call dialog members directly. It is invoked with this dialog and replaces the
     * default dismiss.
     */
    fun setLeftBtnClick(click: ModifyPhoneDialog.() -> Unit): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_cancel).setOnClickListener { click(this) }
        return this
    }

    fun setRightBtnClick(click: (ModifyPhoneDialog) -> Unit): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_ok).setOnClickListener { click(this) }
        return this
    }

    fun setLeftVisiable(visiable: Boolean): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_cancel).visibility = if (visiable) View.VISIBLE else View.GONE
        return this
    }

    fun setRightVisiable(visiable: Boolean): ModifyPhoneDialog {
        findViewById<Button>(R.id.dialog_ok).visibility = if (visiable) View.VISIBLE else View.GONE
        return this
    }

    override fun onClick(v: View) {
        this@ModifyPhoneDialog.dismiss()
    }
}
