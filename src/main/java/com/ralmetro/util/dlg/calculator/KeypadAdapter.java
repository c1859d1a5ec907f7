package com.ralmetro.util.dlg.calculator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The calculator's keys for a GridView of five columns. Each key is a Button whose tag is its
 * KeypadButton; the memory row is left out when memory is hidden.
 */
public class KeypadAdapter extends BaseAdapter {

    /**
     * A key and its label. CalculatorDialog pushes an operator's label on its stack and compares
     * with it, and takes a label that starts with a digit as that digit.
     */
    public enum KeypadButton {
        MC("MC"), MR("MR"), MS("MS"), M_ADD("M+"), M_REMOVE("M-"),
        BACKSPACE("\u2190"), CE("CE"), CLEAR("C"), SIGN("\u00b1"), SQRT("\u221a"),
        SEVEN("7"), EIGHT("8"), NINE("9"), DIV(" \u00f7 "), PERCENT(" % "),
        FOUR("4"), FIVE("5"), SIX("6"), MULTIPLY(" \u00d7 "), RECIPROC("1/x"),
        ONE("1"), TWO("2"), THREE("3"), MINUS(" \u2212 "), PLUS(" + "),
        ZERO("0"), DECIMAL_SEP("."), CALCULATE("=");

        private final String text;

        KeypadButton(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private static final KeypadButton[] MEMORY_KEYS = {
        KeypadButton.MC, KeypadButton.MR, KeypadButton.MS, KeypadButton.M_ADD, KeypadButton.M_REMOVE
    };

    protected Context context;
    protected char decimalSeparator;
    protected List<KeypadButton> buttons = new ArrayList<KeypadButton>();
    protected View.OnClickListener onButtonClickListener;

    public KeypadAdapter(Context context, char decimalSeparator, boolean memoryVisible) {
        this.context = context;
        this.decimalSeparator = decimalSeparator;
        for (KeypadButton button : KeypadButton.values()) {
            if (memoryVisible || !isMemoryKey(button)) buttons.add(button);
        }
    }

    private static boolean isMemoryKey(KeypadButton button) {
        for (KeypadButton key : MEMORY_KEYS) {
            if (key == button) return true;
        }
        return false;
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        onButtonClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public KeypadButton getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button button = (Button) convertView;
        if (button == null) {
            button = new Button(context);
            button.setAllCaps(false);
            button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        KeypadButton key = getItem(position);
        // The decimal key shows the separator of the dialog's number format.
        button.setText(key == KeypadButton.DECIMAL_SEP ? String.valueOf(decimalSeparator) : key.getText().trim());
        button.setTag(key);
        button.setOnClickListener(onButtonClickListener);
        return button;
    }
}
