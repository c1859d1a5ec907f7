/*
 * Routes each keypad button click to the owning calculator dialog, which performs the key's
 * action.
 */
package com.ralmetro.util.dlg.calculator;

import android.view.View;
import android.widget.Button;

import com.ralmetro.util.dlg.calculator.KeypadAdapter.KeypadButton;

class ButtonClickListener implements View.OnClickListener {

    final CalculatorDialog owner;

    ButtonClickListener(CalculatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Button button = (Button) view;
        // The cast expects the clicked view to be a Button whose tag is its KeypadButton.
        KeypadButton value = (KeypadButton) button.getTag();
        owner.handleButton(value);
    }

}
