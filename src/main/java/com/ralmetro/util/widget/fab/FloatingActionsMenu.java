package com.ralmetro.util.widget.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The expandable floating action button of the list screens (the add income, expense and
 * transfer buttons are its children). The work is done by the served FloatingActionsMenu of
 * com.getbase:floatingactionbutton; layouts name this class, so it lives on in this package.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
