/*
 * Binds and clears BaseListFragment's progress, list and empty views by id; each lookup is
 * optional, so a layout lacking one leaves that field null, and reset nulls all three.
 */
package com.ralmetro.emoney;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class BaseListFragment$$ViewInjector
{
	public static void inject(Finder finder, BaseListFragment target, Object source)
	{
		target.progressContainer = finder.findOptionalView(source, R.id.progressContainer);
		target.listContainer = finder.findOptionalView(source, R.id.listContainer);
		target.emptyView = (TextView)finder.findOptionalView(source, R.id.empty);
	}

	public static void reset(BaseListFragment target)
	{
		target.progressContainer = null;
		target.listContainer = null;
		target.emptyView = null;
	}

}
