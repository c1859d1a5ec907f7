/*
 * Maps small integer positions to Android drawable resource IDs for the icons offered for accounts
 * and for categories, and maps IDs back to positions. The constructor chooses one static table per
 * icon set and holds it in the icons field, so getCount, getIcon and indexOf all work on that one
 * array. A caller picks an icon by position and can recover the position from a stored drawable
 * ID. Slot 0 of each table holds 0 rather than a drawable, and both lookups fall back to that
 * slot, so it acts as the no-icon entry. The static getCurrencyIcon picks a bank icon from the
 * default currency's symbol without needing an instance.
 */
package com.ralmetro.emoney.db;

import com.ralmetro.emoney.R;

public class Icons
{
	/**
	 * Names the sets accepted both by the constructor and by getCurrencyIcon.
	 */
	public enum IconSet
	{
		Default,
		Account,
		Category
	}

	/**
	 * Positions in this array are what getIcon takes and indexOf returns. Inserting, removing or
	 * reordering entries changes which drawable an already-known position yields, while appending
	 * at the end keeps existing positions. Entry 0 is the empty slot that out-of-range lookups and
	 * failed searches map to, and getCount counts it.
	 */
	private static final int[] accountIcons = new int[]
	{
		0,
		R.drawable.icon_account_bank,
		R.drawable.icon_account_bank2,
		R.drawable.icon_account_bank_dollar,
		R.drawable.icon_account_bank_dollar2,
		R.drawable.icon_account_bank_euro,
		R.drawable.icon_account_bank_euro2,
		R.drawable.icon_account_bank_pound,
		R.drawable.icon_account_bank_pound2,
		R.drawable.icon_account_bank_yen,
		R.drawable.icon_account_bank_yen2,
		R.drawable.icon_account_bill,
		R.drawable.icon_account_bill2,
		R.drawable.icon_account_cashbox,
		R.drawable.icon_account_check,
		R.drawable.icon_account_check2,
		R.drawable.icon_account_credit_card,
		R.drawable.icon_account_credit_card2,
		R.drawable.icon_account_coin_silhouette,
		R.drawable.icon_account_coin_dollar,
		R.drawable.icon_account_coin_euro,
		R.drawable.icon_account_coin_luck,
		R.drawable.icon_account_coin_pound,
		R.drawable.icon_account_coin_yen,
		R.drawable.icon_account_coinstack,
		R.drawable.icon_account_paypal,
		R.drawable.icon_account_piggybank,
		R.drawable.icon_account_safety_box,
		R.drawable.icon_account_wallet,
		R.drawable.icon_account_wallet2,
		R.drawable.icon_account_currency_sign_dollar,
		R.drawable.icon_account_currency_sign_dollar2,
		R.drawable.icon_account_currency_sign_euro,	
		R.drawable.icon_account_currency_sign_baht,
		R.drawable.icon_account_currency_sign_denar,
		R.drawable.icon_account_currency_sign_dinar,
		R.drawable.icon_account_currency_sign_peso,
		R.drawable.icon_account_currency_sign_pound,
		R.drawable.icon_account_currency_sign_rial,
		R.drawable.icon_account_currency_sign_ruble,
		R.drawable.icon_account_currency_sign_rupee,
		R.drawable.icon_account_currency_sign_yen,
		R.drawable.icon_account_currency_sign_yen2,		
		R.drawable.icon_account_currency_sign_yuan,
		R.drawable.icon_account_money_bag,
		R.drawable.icon_account_money_bag_dollar,
		R.drawable.icon_account_money_bag_euro,
		R.drawable.icon_account_money_bag_pound,
		R.drawable.icon_account_money_bag_yen,
		R.drawable.icon_account_home
	};
	/**
	 * Built the same way as the account table, with 0 at position 0. It reuses many account
	 * drawables at different positions, so a position only means something together with the set
	 * it came from. For example, icon_account_bill sits at position 11 in the account table and at
	 * position 9 here.
	 */
	private static final int[] categoryIcons = new int[]
	{
		0,
		R.drawable.icon_category_salary,
		R.drawable.icon_category_tax,
		R.drawable.icon_category_deposit,
		R.drawable.icon_category_withdrawal,
		R.drawable.icon_category_payment,
		R.drawable.icon_category_wire_transfer,
		R.drawable.icon_category_refund,
		R.drawable.icon_category_loan,
		R.drawable.icon_account_bill,
		R.drawable.icon_account_bill2,
		R.drawable.icon_account_cashbox,
		R.drawable.icon_account_check,
		R.drawable.icon_account_check2,
		R.drawable.icon_account_credit_card,
		R.drawable.icon_account_credit_card2,
		R.drawable.icon_account_coin_silhouette,
		R.drawable.icon_account_coinstack,
		R.drawable.icon_account_safety_box,
		R.drawable.icon_account_wallet,
		R.drawable.icon_account_wallet2,
		R.drawable.icon_category_atm,		
		R.drawable.icon_account_money_bag,
		R.drawable.icon_category_loss,
		R.drawable.icon_category_profit,
		R.drawable.icon_category_investment,
		R.drawable.icon_category_purchase,
		R.drawable.icon_category_shoping_cart,
		R.drawable.icon_category_shopping_basket,
		R.drawable.icon_account_bank,
		R.drawable.icon_account_bank2,
		R.drawable.icon_account_home,
		R.drawable.icon_category_building,
		R.drawable.icon_category_college,
		R.drawable.icon_category_company,
		R.drawable.icon_category_factory,
		R.drawable.icon_category_warehouse,
		R.drawable.icon_category_school,
		R.drawable.icon_category_university,
		R.drawable.icon_category_church,
		R.drawable.icon_category_car,
		R.drawable.icon_category_car2,
		R.drawable.icon_category_school_bus,
		R.drawable.icon_category_plane,
		R.drawable.icon_category_ship,
		R.drawable.icon_category_semi_trailer_truck,
		R.drawable.icon_category_truck,
		R.drawable.icon_category_dispatch,
		R.drawable.icon_category_glass_bottle,
		R.drawable.icon_category_beer,
		R.drawable.icon_category_wine_cup,
		R.drawable.icon_category_champagne,
		R.drawable.icon_category_cocktail,
		R.drawable.icon_category_coffee,
		R.drawable.icon_category_hamburger,
		R.drawable.icon_category_cake,
		R.drawable.icon_category_bread,
		R.drawable.icon_category_icecream,
		R.drawable.icon_category_restaurant,
		R.drawable.icon_category_cat,
		R.drawable.icon_category_dog,
		R.drawable.icon_category_veterinary,
		R.drawable.icon_category_bug,
		R.drawable.icon_category_tiquet,
		R.drawable.icon_category_tshirt,
		R.drawable.icon_category_armchair,
		R.drawable.icon_category_anchor,
		R.drawable.icon_category_art_palette,
		R.drawable.icon_category_avatar,
		R.drawable.icon_category_movie,
		R.drawable.icon_category_clapperboard,
		R.drawable.icon_category_film_reel,
		R.drawable.icon_category_attendance_list,
		R.drawable.icon_category_briefcase,
		R.drawable.icon_category_backpack,
		R.drawable.icon_category_balance,
		R.drawable.icon_category_byke,
		R.drawable.icon_category_ball_football,
		R.drawable.icon_category_ball_baseball,
		R.drawable.icon_category_ball_basketball,
		R.drawable.icon_category_ball_tennis,
		R.drawable.icon_category_ball_bowling,	
		R.drawable.icon_category_book,
		R.drawable.icon_category_book2,
		R.drawable.icon_category_atom,
		R.drawable.icon_category_chemistry_erlenmeyer,
		R.drawable.icon_category_clock,
		R.drawable.icon_category_calendar,
		R.drawable.icon_category_tv,
		R.drawable.icon_category_monitor,
		R.drawable.icon_category_computing,
		R.drawable.icon_category_print,
		R.drawable.icon_category_demographic,
		R.drawable.icon_category_fill,
		R.drawable.icon_category_brush_wide,
		R.drawable.icon_category_flower2,
		R.drawable.icon_category_games_control,
		R.drawable.icon_category_gift,
		R.drawable.icon_category_hand_handshake,
		R.drawable.icon_category_heart,
		R.drawable.icon_category_insurance,
		R.drawable.icon_category_key,
		R.drawable.icon_category_music_beamed_note,
		R.drawable.icon_category_newspaper,
		R.drawable.icon_category_folder,
		R.drawable.icon_category_red_cross,
		R.drawable.icon_category_nurse,
		R.drawable.icon_category_operator,
		R.drawable.icon_category_photography,
		R.drawable.icon_category_video,
		R.drawable.icon_category_product,
		R.drawable.icon_category_purse,
		R.drawable.icon_category_raw_material,
		R.drawable.icon_category_ringtone,
		R.drawable.icon_category_guitar,
		R.drawable.icon_category_security,
		R.drawable.icon_category_send_package,
		R.drawable.icon_category_server,
		R.drawable.icon_category_service_electricity,
		R.drawable.icon_category_service_water,
		R.drawable.icon_category_service_gas,
		R.drawable.icon_category_service_telephone,
		R.drawable.icon_category_service_waste_disposal,
		R.drawable.icon_category_world,
		R.drawable.icon_category_planet,
		R.drawable.icon_category_satellite,
		R.drawable.icon_category_satellite_dish,
		R.drawable.icon_category_mobile,
		R.drawable.icon_category_phone,
		R.drawable.icon_category_calculator,
		R.drawable.icon_category_software,
		R.drawable.icon_category_windows,
		R.drawable.icon_category_stamp,
		R.drawable.icon_category_stamped_document,
		R.drawable.icon_category_star,
		R.drawable.icon_category_sun,
		R.drawable.icon_category_person,
		R.drawable.icon_category_group,
		R.drawable.icon_category_student_little_boy,
		R.drawable.icon_category_student_little_girl,
		R.drawable.icon_category_treasure_chest,
		R.drawable.icon_category_treasure_chest2,
		R.drawable.icon_category_trophy,
		R.drawable.icon_category_checkmark,
		R.drawable.icon_category_download,
		R.drawable.icon_category_upload,
		R.drawable.icon_category_file_transfer,
		R.drawable.icon_category_export,
		R.drawable.icon_category_import,
		R.drawable.icon_category_random,
		R.drawable.icon_category_repeat,
		R.drawable.icon_category_refresh,
		R.drawable.icon_category_frames,
		R.drawable.icon_category_games_card_clubs,
		R.drawable.icon_category_technical_hammer,
		R.drawable.icon_category_technical_screwdriver,
		R.drawable.icon_category_technical_wrench,
		R.drawable.icon_category_teddy_bear,
		R.drawable.icon_category_traffic_lights,	
		R.drawable.icon_category_tree,
		R.drawable.icon_category_palm_tree,
		R.drawable.icon_category_left,
		R.drawable.icon_category_right,
		R.drawable.icon_category_move_down,
		R.drawable.icon_category_move_up,
		R.drawable.icon_category_drop,
		R.drawable.icon_category_up_down,
		R.drawable.icon_category_merge,
		R.drawable.icon_category_split,
		R.drawable.icon_category_right2,
		R.drawable.icon_category_share,
		R.drawable.icon_category_split2,
		R.drawable.icon_category_merge2,
		R.drawable.icon_category_battery,
		R.drawable.icon_category_ray,
		R.drawable.icon_category_micro,
		R.drawable.icon_category_headphones,
		R.drawable.icon_category_speaker,
		R.drawable.icon_category_info,
		R.drawable.icon_category_question,
		R.drawable.icon_category_error,
		R.drawable.icon_category_exclamation,
		R.drawable.icon_category_tag,
		R.drawable.icon_category_search,
		R.drawable.icon_category_delete,
		R.drawable.icon_category_map,
		R.drawable.icon_category_clip,
		R.drawable.icon_category_clouds,
		R.drawable.icon_category_glases,
		R.drawable.icon_category_plant,
		R.drawable.icon_category_lock,
		R.drawable.icon_category_halt,
		R.drawable.icon_category_picture,
		R.drawable.icon_category_pie_chart,
		R.drawable.icon_category_pill,
		R.drawable.icon_category_shield,
		R.drawable.icon_category_wizard,
		R.drawable.icon_category_temperature,
		R.drawable.icon_category_android
	};
	
	/**
	 * Points at one of the static tables rather than a copy, so every instance built for the same
	 * set reads the same array.
	 */
	protected int[] icons = null;
	
	/**
	 * Only Default and Account produce an icon; Category goes to the default branch and returns 0,
	 * the same value as the empty slot. The default currency is read on every call, so the result
	 * follows whatever the currencies store reports as default at that moment.
	 */
	public static int getCurrencyIcon(IconSet type)
	{
		int icon = 0;
		
		switch (type)
		{
		case Default:
		case Account:
			Currency currency = Database.getCurrencies().getDefault();
			// Each symbol is compared exactly with String.equals, so a null symbol or one written
			// differently misses all four tests and gets the plain bank icon. For example, "$"
			// yields icon_account_bank_dollar while "US$" yields icon_account_bank.
			icon = "$".equals(currency.getSymbol()) ? R.drawable.icon_account_bank_dollar :
				   "\u20ac".equals(currency.getSymbol()) /* Euro */ ?R.drawable.icon_account_bank_euro :
				   "\u00a3".equals(currency.getSymbol()) /* Pound */ ? R.drawable.icon_account_bank_pound :
				   "\u00a5".equals(currency.getSymbol()) /* Yen Yuan */ ? R.drawable.icon_account_bank_yen :
					R.drawable.icon_account_bank;
			break;
		default:
			break;
		}
		return icon;
	}

	/**
	 * Default is given the account table too, so an instance built for Default behaves exactly
	 * like one built for Account.
	 */
	public Icons(IconSet type)
	{
		switch (type)
		{
		case Default:
			icons = accountIcons;
			break;
		case Account:
			icons = accountIcons;
			break;
		case Category:
			icons = categoryIcons;
			break;
		default:
			break;
		}
	}

	/**
	 * Valid positions run from 0 to getCount() - 1. Position 0 is the empty slot, so real
	 * drawables occupy positions 1 through getCount() - 1.
	 */
	public int getCount()
	{
		return icons.length;
	}

	public int getIcon(int index)
	{
		// A position outside 0 to length - 1 returns 0 instead of throwing, so both -1 and
		// getCount() give the same result as the empty slot.
		return ((index >= 0) && (index < icons.length)) ? icons[index] : 0;
	}

	/**
	 * A linear scan that returns the first matching position. When nothing matches, the result
	 * stays 0, which is also the answer for icon 0 itself. A caller therefore cannot tell an
	 * unknown drawable ID from the empty slot, and an ID that exists only in the other set also
	 * comes back as 0.
	 */
	public int indexOf(int icon)
	{
		int index = 0;

		for (int i = 0; i < icons.length; i++)
		if (icons[i] == icon)
		{
			index = i;
			break;
		}

		return index;
	}

}
