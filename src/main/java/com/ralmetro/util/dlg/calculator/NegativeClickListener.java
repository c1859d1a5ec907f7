/*
 * Cancel button handler; it does nothing, so the dialog closes without reporting a value to the
 * listener.
 */
package com.ralmetro.util.dlg.calculator;

import android.content.DialogInterface;

class NegativeClickListener implements android.content.DialogInterface.OnClickListener {
    final CalculatorDialog owner;

    NegativeClickListener(CalculatorDialog owner) {
        this.owner = owner;
    }


    public void onClick(DialogInterface dialog, int whichButton) {

    }
}
