/*
 * Shows one row per CreditCard.CardType, with a brand icon and a label, and uses the same row for
 * the closed spinner and its drop-down list.
 */
package com.ralmetro.emoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.emoney.db.CreditCard;

public class CreditCardTypeListAdapter extends ArrayAdapter<CreditCard.CardType> {
	
	public CreditCardTypeListAdapter(final Context context) {
	
		// The items are CardType.values() in declaration order, so position N is the Nth constant;
		// getView relies on this to index the label array by position.
		super(context, R.layout.credit_card_type_item, CreditCard.CardType.values());
	
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View itemLayout = convertView;
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row already holds the icon and text views, so it is only inflated when no row
		// is passed in; both views are overwritten below either way.
		if (convertView == null) {
			itemLayout=inflater.inflate(R.layout.credit_card_type_item, null);
		}
		final ImageView icon = (ImageView)itemLayout.findViewById(R.id.icon);
		final TextView text = (TextView)itemLayout.findViewById(R.id.text);
		final CreditCard.CardType ctype = getItem(position);
		switch(ctype) {
			
			case Other:
				// Other has no brand image, so the icon is cleared to transparent.
				icon.setImageResource(android.R.color.transparent);
				break;
			case AmericanExpress:
				icon.setImageResource(R.drawable.ic_creditcard_american_express);
				break;
			case Visa:
				icon.setImageResource(R.drawable.ic_creditcard_visa);
				break;
			case MasterCard:
				icon.setImageResource(R.drawable.ic_creditcard_mastercard);
				break;
		
		}
		final String[] texts = getContext().getResources().getStringArray(R.array.credit_card_types);
		// The label comes from the credit_card_types array by position, not from the enum, so that
		// array follows the enum order and has at least as many entries.
		text.setText(texts[position]);
		return itemLayout;
	
	}
	
	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
	
		// The drop-down reuses the same row layout and binding as the closed view.
		return getView(position,convertView,parent);
	
	}

}
