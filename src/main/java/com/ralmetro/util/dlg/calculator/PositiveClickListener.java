/*
 * OK button handler: it first runs the equals key so a pending operation completes, then reports
 * the parsed input value to the dialog's result listener.
 */
package com.ralmetro.util.dlg.calculator;

import android.content.DialogInterface;

import com.ralmetro.util.dlg.calculator.KeypadAdapter.KeypadButton;

class PositiveClickListener implements android.content.DialogInterface.OnClickListener {
    final CalculatorDialog owner;

    PositiveClickListener(CalculatorDialog owner) {
        this.owner = owner;
    }


    public void onClick(DialogInterface dialog, int whichButton) {
        owner.handleButton(KeypadButton.CALCULATE);
        owner.resultListener.onResult(owner.getValue());
    }
}
