package com.ralmetro.util.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralmetro.util.R;
import com.ralmetro.util.Util;

/**
 * Preference screen with an on/off bar at its top. The bar's Switch shows and sets the boolean
 * getSwitchKey() of getSharedPreferences(); a preference of the screen with the same key is asked
 * first (its change listener may refuse) and kept in step.
 */
public abstract class SwitchPreferenceFragment extends PreferenceFragment
		implements CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected Switch switchView;
	protected TextView switchLabel;

	public abstract SharedPreferences getSharedPreferences();

	public abstract String getSwitchKey();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = super.onCreateView(inflater, container, savedInstanceState);

		int padding = (int) Util.dpToPx(16, getActivity());
		LinearLayout bar = new LinearLayout(getActivity());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(padding, padding / 2, padding, padding / 2);
		bar.setBackgroundColor(0x20808080);

		switchLabel = new TextView(getActivity());
		switchLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		bar.addView(switchLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		switchView = new Switch(getActivity());
		bar.addView(switchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// A tap anywhere on the bar flips the switch.
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchView.toggle();
			}
		});

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSwitch();
		switchView.setOnCheckedChangeListener(this);
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		switchView.setOnCheckedChangeListener(null);
		super.onPause();
	}

	protected boolean isSwitchOn() {
		return getSharedPreferences().getBoolean(getSwitchKey(), false);
	}

	protected void updateSwitch() {
		boolean on = isSwitchOn();
		switchView.setChecked(on);
		switchLabel.setText(on ? R.string.switch_pref_on : R.string.switch_pref_off);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked == isSwitchOn())
			return;

		Preference preference = findPreference(getSwitchKey());
		Preference.OnPreferenceChangeListener listener = preference != null ? preference.getOnPreferenceChangeListener() : null;
		if (listener != null && !listener.onPreferenceChange(preference, isChecked)) {
			// Refused: the switch goes back.
			updateSwitch();
			return;
		}

		getSharedPreferences().edit().putBoolean(getSwitchKey(), isChecked).commit();
		if (preference instanceof TwoStatePreference)
			((TwoStatePreference) preference).setChecked(isChecked);
		updateSwitch();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (getSwitchKey().equals(key))
			updateSwitch();
	}
}
