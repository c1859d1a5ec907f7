/*
 * Grid item click handler for the calculator dialog; it ignores clicks, leaving key input to the
 * button listener.
 */
package com.ralmetro.util.dlg.calculator;

import android.view.View;

class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final CalculatorDialog owner;

    ItemClickListener(CalculatorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

    }
}
