// Stand-in for Android-PickerView's OptionsPickerView (library not served): a dialog with a single-choice
// list of the items; tapping item i calls the listener with (i, 0, 0, view) and closes the dialog.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String title;
        private int contentTextSize = 18;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentTextSize(int size) {
            contentTextSize = size;
            return this;
        }

        // generic in the whole return type, so Kotlin takes T from a cast or from the assigned variable
        @SuppressWarnings("unchecked")
        public <V extends OptionsPickerView<?>> V build() {
            return (V) new OptionsPickerView<Object>(this);
        }
    }

    private final Builder builder;
    private List<T> items = new ArrayList<>();
    private int selected = -1;

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    public void setPicker(List<T> items) {
        this.items = items;
    }

    public void setSelectOptions(int option1) {
        selected = option1;
    }

    /**
     * The stub shows a single-choice AlertDialog list instead of the library's wheel picker. It
     * has only one column, so option2 and options3 always arrive as 0. The listener fires and the
     * dialog closes on the first tap, where the library waits for its confirm button.
     */
    public void show() {
        List<String> labels = new ArrayList<>();
        for (T item : items) labels.add(String.valueOf(item));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.context,
                android.R.layout.simple_list_item_single_choice, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(builder.contentTextSize);
                return view;
            }
        };
        int checked = selected >= 0 && selected < labels.size() ? selected : -1;
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setSingleChoiceItems(adapter, checked, (dialog, which) -> {
                    View list = ((AlertDialog) dialog).getListView();
                    dialog.dismiss();
                    builder.listener.onOptionsSelect(which, 0, 0, list);
                })
                .show();
    }
}
