package com.ralmetro.util.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a menu resource as a list dialog with a title. Items hidden through getMenu() are left
 * out; a tap on an item closes the dialog and goes to the menu item click listener.
 */
public class PopupMenuDialog {

	protected Context context;
	protected String title;
	// The PopupMenu is used only for its Menu; it is never shown.
	protected PopupMenu popupMenu;
	protected PopupMenu.OnMenuItemClickListener listener;

	public PopupMenuDialog(Context context) {
		this.context = context;
		popupMenu = new PopupMenu(context, new View(context));
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void inflate(int menuRes) {
		popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
	}

	public Menu getMenu() {
		return popupMenu.getMenu();
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		Menu menu = getMenu();
		final List<MenuItem> items = new ArrayList<MenuItem>();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				items.add(item);
				titles.add(item.getTitle());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onMenuItemClick(items.get(which));
			}
		});
		builder.show();
	}
}
