/*
 * ArrayAdapter that lists credit cards, either all of them or those of one account, one row per
 * card. getView builds a CreditCardView for each row, which fills the widgets, hides empty fields
 * and attaches the popup menu and the details toggle. While setListening(true) is active, database
 * row changes add, remove or redraw rows and an accepted password redraws all rows. Deleting from
 * the popup menu only deletes the record; the row leaves the list through onRowChanged.
 */
package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.Method;
import com.ralmetro.emoney.db.Database.OnRowChangeListener;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.emoney.db.PrivateDatabase.OnPasswordEnteredListener;

import java.util.ArrayList;

public class CreditCardListAdapter extends ArrayAdapter<CreditCard> implements OnRowChangeListener, OnPasswordEnteredListener {

	/**
	 * Read by each CreditCardView when a row is bound, so a change shows only after rows are
	 * redrawn.
	 */
	protected boolean menuVisible = true;

	public CreditCardListAdapter(Context context, Account account) {
		super(context, R.layout.credit_card_item, new ArrayList<CreditCard>());
		this.account = account;
		// A null account lists every card in the database; otherwise only that account's cards.
		addAll((account == null ? Database.getCreditCards().getAll() : account.getCreditCards()));
	}

	/**
	 * The adapter stays registered with both sources until setListening(false) is called with the
	 * same adapter.
	 */
	public void setListening(boolean listen) {
		if (listen) {
			Database.addRowChangeListener(this);
			PrivateDatabase.addPasswordListener(this);
		} else {
			Database.removeRowChangeListener(this);
			PrivateDatabase.removePasswordListener(this);
		}
	}

	public void setMenuVisible(boolean on) {
		menuVisible = on;
	}

	/**
	 * Filter for rows added on insert; null accepts cards of any account.
	 */
	private Account account;

	@Override
	public long getItemId(int position) {
		// The row id is the card's database id.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		// A recycled row view is reused, but a new holder is built each time, which re-binds views
		// and replaces the click listeners.
		if (view == null) {
			view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.credit_card_item, null);
		}
		CreditCard creditCard = getItem(position);
		CreditCardView holder = new CreditCardView(this, view, creditCard);
		view.setTag(holder);
		return view;
	}

	@Override
	public void onRowChanged(Method method, String table, long id) {
		if (table.equals("credit_card")) {
			CreditCard creditCard = CreditCard.findById(id);
			switch (method) {
				case DELETE:
					// Deletion matches by id against the cards already in the list and removes
					// only the first match.
					for (int index = 0; index < getCount(); ++index) {
						CreditCard item = getItem(index);
						if (item.getId() == id) {
							remove(item);
							break;
						}
					}
					break;
				case INSERT:
					// A new card is added only if it passes the adapter's account filter.
					if (creditCard != null && (account == null || account.equals(creditCard.getAccount()))) {
						add(creditCard);
					}
					break;
				case UPDATE:
					if (creditCard != null && (account == null || account.equals(creditCard.getAccount()))) {
						// An update only triggers a redraw of the rows.
						notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}

    @Override
    public void onPasswordEntered() {
        // Rebuilds every visible row so each field is read again from its card.
        notifyDataSetChanged();

    }

	/**
	 * Holds and fills the widgets of one row; built in getView and referenced by the click
	 * listeners for that row.
	 */
	public static class CreditCardView {
		final CreditCardListAdapter adapter;

		CreditCard creditCard;
		ViewGroup detailsContainer;
		View showDetailsContainer;
		View numberContainer;
		View ownerContainer;
		View descriptionContainer;
		View expiresContainer;
		View creditLimitContainer;
		View pinContainer;
		View validationCodeContainer;
		View notesContainer;
		ImageButton menuButton;
		ImageView iconView;
		TextView nameView;
		TextView cardNumberView;
		TextView ownerView;
		TextView descriptionView;
		TextView pinView;
		TextView validationCodeView;
		TextView expiresView;
		TextView creditLimitView;
		TextView notesView;
		ImageView showDetailsIcon;
		ImageView hideDetailsIcon;

		public CreditCardView(final CreditCardListAdapter adapter, View view, CreditCard creditCard) {
			this.adapter = adapter;
			ButterKnife.inject(this, view);
			this.creditCard = creditCard;
			iconView.setImageResource(creditCard.getIconResource());
			nameView.setText(creditCard.getName());
			setFieldText(numberContainer, cardNumberView, creditCard.getCardNumber());
			setFieldText(ownerContainer, ownerView, creditCard.getOwner());
			setFieldText(descriptionContainer, descriptionView, creditCard.getDescription());
			setFieldText(pinContainer, pinView, creditCard.getPin());
			setFieldText(validationCodeContainer, validationCodeView, creditCard.getValidationCode());
			setFieldText(expiresContainer, expiresView, creditCard.getExpiresText(adapter.getContext()));
			// A missing or zero limit counts as empty and hides its field.
			setFieldText(creditLimitContainer, creditLimitView, creditCard.getCreditLimit() != null && !creditCard.getCreditLimit().isZero() ? creditCard.getCreditLimit().toString() : "");
			setFieldText(notesContainer, notesView, creditCard.getNotes());
			// Every bind starts with the details collapsed; the expanded state is not kept across
			// redraws.
			detailsContainer.setVisibility(View.GONE);
			// The toggle shows only if at least one detail field has a value; number and owner are
			// not part of this check.
			if (descriptionContainer.getVisibility() == View.GONE &&
				pinContainer.getVisibility() == View.GONE &&
				validationCodeContainer.getVisibility() == View.GONE &&
				expiresContainer.getVisibility() == View.GONE &&
				creditLimitContainer.getVisibility() == View.GONE &&
				notesContainer.getVisibility() == View.GONE) {
				showDetailsContainer.setVisibility(View.GONE);
			} else {
				showDetailsContainer.setVisibility(View.VISIBLE);
			}
			menuButton.setVisibility(adapter.menuVisible ? View.VISIBLE : View.GONE);
			menuButton.setOnClickListener(new MenuButtonListener(this, adapter));
			showDetailsContainer.setOnClickListener(new DetailsToggleListener(this, adapter));
		}

		/**
		 * A null or empty value hides the whole container and leaves its old text unchanged.
		 */
		void setFieldText(View container, TextView view, String value) {
			if (value == null || value.isEmpty()) {
				container.setVisibility(View.GONE);
			} else {
				container.setVisibility(View.VISIBLE);
				view.setText(value);
			}
		}
	}

	private static class MenuButtonListener implements View.OnClickListener {
		final CreditCardView cardView;
		final CreditCardListAdapter adapter;

		MenuButtonListener(CreditCardView creditCardView, CreditCardListAdapter creditCardListAdapter) {
			this.cardView = creditCardView;
			this.adapter = creditCardListAdapter;
		}

		@Override
		public void onClick(View target) {
			// The popup is anchored to the row's menu button.
			PopupMenu popup = new PopupMenu(cardView.adapter.getContext(), target);
			popup.inflate(R.menu.context_creditcard);
			popup.setOnMenuItemClickListener(new MenuItemListener(this));
			popup.show();
		}
	}

	private static class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
		final MenuButtonListener menuButtonListener;

		MenuItemListener(MenuButtonListener menuButtonListener) {
			this.menuButtonListener = menuButtonListener;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean clicked = true;
			switch (item.getItemId()) {
				case R.id.action_edit:
					// The cast requires the adapter to be created with a FragmentActivity context,
					// or it throws ClassCastException.
					CreditCardActivity.startEdit((FragmentActivity) menuButtonListener.cardView.adapter.getContext(), menuButtonListener.cardView.creditCard);
					break;
				case R.id.action_delete:
					// Deleting needs confirmation. The actual delete is in
					// DeleteClickListener.
					AlertDialog.Builder builder = new AlertDialog.Builder(menuButtonListener.cardView.adapter.getContext()).setIcon(android.R.drawable.ic_dialog_alert);
					DeleteClickListener deleteListener = new DeleteClickListener(this);
					CancelClickListener cancelListener = new CancelClickListener(this);
					builder.setTitle(R.string.title_delete_creditcard)
							.setMessage(R.string.message_delete_creditcard)
							.setPositiveButton(android.R.string.yes, deleteListener)
							.setNegativeButton(android.R.string.no, cancelListener);
					builder.create().show();
					break;
				default:
					clicked = false;
					break;
			}
			return clicked;
		}
	}

	private static class DeleteClickListener implements DialogInterface.OnClickListener {
		final MenuItemListener menuItemListener;

		DeleteClickListener(MenuItemListener menuItemListener) {
			this.menuItemListener = menuItemListener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only deletes the record; the row is removed when onRowChanged receives the DELETE
			// while the adapter is listening.
			menuItemListener.menuButtonListener.cardView.creditCard.delete();
		}
	}

	/**
	 * The no button needs no action; the dialog closes itself.
	 */
	private static class CancelClickListener implements DialogInterface.OnClickListener {
		final MenuItemListener menuItemListener;

		CancelClickListener(MenuItemListener menuItemListener) {
			this.menuItemListener = menuItemListener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	private static class DetailsToggleListener implements View.OnClickListener {
		final CreditCardView cardView;
		final CreditCardListAdapter adapter;

		DetailsToggleListener(CreditCardView creditCardView, CreditCardListAdapter creditCardListAdapter) {
			this.cardView = creditCardView;
			this.adapter = creditCardListAdapter;
		}

		@Override
		public void onClick(View view) {
			// Opens or closes the details and swaps the show and hide icons to match.
			if (cardView.detailsContainer.getVisibility() == View.VISIBLE) {
				cardView.detailsContainer.setVisibility(View.GONE);
				cardView.showDetailsIcon.setVisibility(View.VISIBLE);
				cardView.hideDetailsIcon.setVisibility(View.GONE);
			} else {
				cardView.detailsContainer.setVisibility(View.VISIBLE);
				cardView.showDetailsIcon.setVisibility(View.GONE);
				cardView.hideDetailsIcon.setVisibility(View.VISIBLE);
			}
		}
	}
}
