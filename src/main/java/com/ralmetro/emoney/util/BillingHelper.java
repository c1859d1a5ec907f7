package com.ralmetro.emoney.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralmetro.emoney.R;
import com.ralmetro.stubs.billing.StoreBilling;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium upgrade: whether it has been bought, the dialog that offers it and the purchase. Every answer comes from
 * the store's billing service; listeners hear what the store said after each purchase or check.
 */
public class BillingHelper {
	/** The request code under which a purchase result comes back to handleActivityResult. */
	public static final int REQUEST_PURCHASE = 10001;

	public interface BillingListener {
		void onPremiumUpdated(boolean premiumChanged, boolean premiumStatus);

		void onPremiumChecked(boolean premiumChanged, boolean premiumStatus);
	}

	private static final List<BillingListener> listeners = new ArrayList<BillingListener>();
	/** The store's answer the listeners were last told. */
	private static boolean lastPremium = false;

	public static boolean isPremium() {
		return StoreBilling.isPaid();
	}

	public static boolean isPurchased() {
		return isPremium();
	}

	public static void addListener(BillingListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(BillingListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks the store to sell the upgrade, says so when it did not, and tells the listeners the outcome.
	 */
	public static void purchasePremium(Activity activity) {
		if (!StoreBilling.purchase()) {
			Toast.makeText(activity, R.string.billing_purchase_failed, Toast.LENGTH_LONG).show();
		}
		check();
	}

	public static void startPurchase(Activity activity) {
		purchasePremium(activity);
	}

	public static void launchPurchase(Activity activity) {
		purchasePremium(activity);
	}

	/**
	 * A purchase result: the store is asked again and the listeners told. Returns false for any other request.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			return false;
		}
		check();
		return true;
	}

	public static void showPremiumDialog(Activity activity) {
		showPremiumDialog(activity, R.string.billing_premium_message);
	}

	/**
	 * Says why the upgrade is needed; its upgrade button starts the purchase.
	 */
	public static void showPremiumDialog(final Activity activity, int messageResId) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.title_upgrade_premium)
				.setMessage(messageResId)
				.setPositiveButton(R.string.billing_upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchasePremium(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showUpgradeDialog(Activity activity) {
		showPremiumDialog(activity);
	}

	/**
	 * Premium comes only from the store: this asks it again and tells the listeners, and changes nothing.
	 */
	public static void activatePremium() {
		Log.i("BillingHelper", "Premium can only be bought from the store");
		check();
	}

	/**
	 * Premium comes only from the store: this asks it again and tells the listeners, and changes nothing.
	 */
	public static void deactivatePremium() {
		Log.i("BillingHelper", "Premium can only be changed by the store");
		check();
	}

	/**
	 * Tells every listener the store's answer: onPremiumUpdated when it differs from the last one told,
	 * onPremiumChecked otherwise.
	 */
	private static void check() {
		boolean premium = isPremium();
		boolean changed = premium != lastPremium;
		lastPremium = premium;
		for (BillingListener listener : new ArrayList<BillingListener>(listeners)) {
			if (changed) {
				listener.onPremiumUpdated(true, premium);
			} else {
				listener.onPremiumChecked(false, premium);
			}
		}
	}
}
