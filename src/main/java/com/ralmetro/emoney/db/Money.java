/*
 * Holds a money value as a scaled integer paired with its Currency. The constructors round a
 * double into amount using a scale derived from the currency's decimal places, and each formatter
 * splits amount back into whole and fraction parts by that scale. Changing operations copy first,
 * so they return new objects. Numeric comparison goes through formatPlain, and currency conversion
 * goes through the currencies store's converter.
 */
package com.ralmetro.emoney.db;

import android.content.Context;

import com.ralmetro.emoney.R;

public class Money
{
	/**
	 * Counts the smallest unit of the currency; at scale 100 an int holds about ±21,474,836.47.
	 */
	int amount = 0;
	/**
	 * 10 raised to the number of decimal places, or 0 rather than 1 when there are none; each
	 * division checks for 0 first.
	 */
	int scale = 0;
	Currency currency = null;
	
	public Money(double value)
	{
		this(Database.getCurrencies().getDefault(), value);
	}

	public Money()
	{
		this(0.0);
	}
	
	public Money(Currency currency, double value) 
	{
		this.currency = currency;
		
		if (currency.getDecimalPlaces() > 0)
		{
			scale = 10;
			for (int i = 0; i < currency.getDecimalPlaces() - 1; i++)
				scale *= 10;
			
			// Math.round rounds halves up: with 2 places, 0.125 gives scale 100 and amount 13.
			amount = (int)Math.round(value * scale);
		}
		else
		{
			scale = 0;
			amount = (int)Math.round(value);
		}
	}
	
	public Money(Money money)
	{
		amount = money.amount;
		currency = money.currency;
		scale = money.scale;
	}
	
	public int getBalanceColor(Context context)
	{
		int color = 0;
		
		if (isZero())
			color = R.color.balance_text;
		else if (isPositive())
			color = R.color.income_text;
		else if (isNegative())
			color = R.color.expense_text;
		
		return color > 0 ? context.getResources().getColor(color) : 0;
	}
	
    public double toDouble()
    {
        // Parses formatPlain's text, which always uses "." and no grouping, so the parse does not
        // depend on the currency's separators.
        return Double.valueOf(formatPlain());
    }

    public float toFloat()
    {
        return Float.valueOf(formatPlain());
    }
	
	@Override
	public String toString()
	{
		int whole = (scale == 0) ? Math.abs(amount) : (Math.abs(amount) / scale);
		int fraction = (scale == 0) ? 0 : (Math.abs(amount) % scale);
		String text = String.valueOf(whole);
		// Inserts the group separator every three digits from the right: 1234567 with "," becomes
		// "1,234,567".
		for (int i = text.length() - 3; i > 0; i -= 3)
			if ((i != 1) || (!text.startsWith("-")))
				text = text.substring(0, i) + currency.getGroupSeparator() + text.substring(i);
				
		if (isNegative())
			text = "-" + text;
			
		if ((fraction > 0) && (currency.getDecimalPlaces() > 0))
		{
			String fractionText = String.valueOf(fraction);
			// Left-pads the fraction to the number of decimal places: amount 1205 at scale 100
			// gives fraction 5, shown as "05". A zero fraction is omitted, so 1200 shows as "12".
			while (fractionText.length() < currency.getDecimalPlaces())
				fractionText = "0" + fractionText;
			
			text = text + currency.getDecimalSeparator() + fractionText;
		}
			
		// Symbol placement: 0 before, 1 before with space, 2 after with space, 3 after
		switch (currency.getPlacement())
		{
		case 0:
			// Keeps the minus sign ahead of the symbol, giving "-$12.05" rather than "$-12.05".
			if (text.startsWith("-"))
		    	text = "-" + currency.getSymbol() + text.substring(1);
			else
		    	text = currency.getSymbol() + text;
		    break;
		case 1:
			text = currency.getSymbol() + " " + text;
		    break;
		case 2:
			text = text + " " + currency.getSymbol();
		    break;
		case 3:
			text = text + currency.getSymbol();
			break;
		default:
			break;
		}
		
		return text;
	}
		
	/**
	 * Has no grouping or symbol and always uses ".": -1205 at scale 100 gives "-12.05".
	 */
	public String formatPlain()
	{
		int whole = (scale == 0) ? Math.abs(amount) : (Math.abs(amount) / scale);
		int fraction = (scale == 0) ? 0 : (Math.abs(amount) % scale);
		String text = String.valueOf(whole);

		if ((fraction > 0) && (currency.getDecimalPlaces() > 0))
		{
			String fractionText = String.valueOf(fraction);
			while (fractionText.length() < currency.getDecimalPlaces())
				fractionText = "0" + fractionText;
			
			text = text + "." + fractionText;
		}

		if (isNegative())
			text = "-" + text;	
		
		return text;
	}

	/**
	 * Returns an empty string for zero and drops the sign.
	 */
	public String formatAmount()
	{
		String text = "";
		
		if (! isZero())
		{
			int whole = (scale == 0) ? Math.abs(amount) : (Math.abs(amount) / scale);
			int fraction = (scale == 0) ? 0 : (Math.abs(amount) % scale);
			text = String.valueOf(whole);
			
			if ((fraction > 0) && (currency.getDecimalPlaces() > 0))
			{
				String fractionText = String.valueOf(fraction);
				while (fractionText.length() < currency.getDecimalPlaces())
					fractionText = "0" + fractionText;
				
				text = text + currency.getDecimalSeparator() + fractionText;
			}
		}
		
		return text;
	}

	@Override
	protected Object clone()
	{
		return new Money(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		Money money = (Money)obj;
		return ((money != null) && (currency.getId() == money.currency.getId()) && (amount == money.amount));
	}

	/**
	 * Compares only the numbers, so the two currencies are not taken into account.
	 */
	public int compareTo(Money other)
	{
		double amountThis = this.toDouble();
		double amountAnother = other.toDouble();
		return (amountThis == amountAnother) ? 0 : ((amountThis > amountAnother) ? 1 : -1);
	}
	
	public Currency getCurrency()
	{
		return currency;
	}
	
	public boolean isNegative()
	{
		return (amount < 0);
	}

	public boolean isPositive()
	{
		return (amount > 0);
	}
	
	public boolean isZero()
	{
		return (amount == 0);
	}

	public Money negate()
	{
		Money money = (Money)this.clone();
		// Always yields zero or less: both 5 and -5 become -5.
		money.amount = -Math.abs(money.amount);
		return money;
	}

	public Money abs()
	{
		Money money = (Money)this.clone();
		money.amount = Math.abs(money.amount);
		return money;
	}

	public Money add(Money value)
	{
		Money sum = null;
		
		// Values with the same code and scale add their stored integers directly. Otherwise value
		// is converted first (re-expressed at this scale when only the scale differs), and the
		// result keeps this currency.
		if ((this.currency.code.compareToIgnoreCase(value.currency.code) == 0) && (this.scale == value.scale))
		{
			sum = new Money(this);
			sum.amount = sum.amount + value.amount;
		}
		else if (this.currency.code.compareToIgnoreCase(value.currency.code) == 0)
			sum = this.add(new Money(this.currency, (value.scale == 0) ? value.amount : ((double)value.amount / value.scale)));
		else
			sum = this.add(value.convertTo(this.getCurrency()));
		
		return sum;
	}
	
	public Money dropFraction()
	{
		Money money = new Money(this);
		if (money.scale != 0)
			money.amount = (money.amount / money.scale) * money.scale;
		return money;
	}
	
    public Money convertTo(Currency currency)
    {
        Money result = this;

        // When the currencies match, this same object is returned rather than a copy. Otherwise
        // the value travels as a float and is rounded again at the target currency's scale.
        if (! currency.equals(this.currency))
        {
        	float converted = Database.getCurrencies().getConverter().convert(this.getCurrency().getCode(), currency.getCode(), this.toFloat());
            result = new Money(currency, converted);
        }

        return result;
    }

    public Money toDefaultCurrency()
    {
        return this.convertTo(Database.getCurrencies().getDefault());
    }

}
