/*
 * Shows a dialog where the user picks a background color and an icon, previews the pair in the
 * custom title, and on OK passes both to the host activity. The current choices are kept in the
 * view tags of the two grids: a color int on the color grid and an icon resource id on the icon
 * grid. The adapters, the preview, the OK handler and the state saving all read these tags back.
 * Start values come from the arguments, or from the saved state after recreation. An HSV color
 * dialog can set a color that is not in the grid, and if it was open when state was saved, it is
 * reopened after the dialog is rebuilt.
 */
package com.ralmetro.emoney.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.emoney.AccountActivity;
import com.ralmetro.emoney.CategoryActivity;
import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Colors;
import com.ralmetro.emoney.db.Icons;
import com.ralmetro.emoney.db.Icons.IconSet;
import com.ralmetro.util.dlg.color.HSVColorPickerDialog;
import com.ralmetro.util.dlg.color.HSVColorPickerDialog.OnColorSelectedListener;

public class IconPickerDialogFragment extends DialogFragment {

	/**
	 * The start color and icon are stored under "bkcolor" and "icon", the same keys
	 * onSaveInstanceState writes, so onCreateDialog reads either bundle the same way.
	 */
	public static IconPickerDialogFragment newInstance(int bkcolor, int icon) {
		IconPickerDialogFragment f = new IconPickerDialogFragment();

		Bundle args = new Bundle();
		args.putInt("bkcolor", bkcolor);
		args.putInt("icon", icon);
		f.setArguments(args);

		return f;
	}

	public interface OnPickIconListener {
		public void onIconPicked(int bkColor, int icon);
	}
	protected OnPickIconListener onPickIconListener = null;
	
	protected View titleView = null;
	protected View pickerView = null;

	protected ImageView iconPreview = null;
	protected TextView titleText = null;
	protected GridView colorGrid = null;
	protected GridView iconGrid = null;
	protected Button customColorButton = null;
	
	protected BackgroundColorAdapter  colorAdapter = null;
	protected IconAdapter iconAdapter = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On first creation there is no saved state, so the arguments serve instead. After
		// recreation the saved bundle holds the latest choices and, if set, the open color
		// picker's color.
		if(savedInstanceState==null)
			savedInstanceState = getArguments();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		titleView = getActivity().getLayoutInflater().inflate(R.layout.icon_picker_title, null);
		pickerView = getActivity().getLayoutInflater().inflate(R.layout.icon_picker, null);

		iconPreview = (ImageView) titleView.findViewById(R.id.icon);
		titleText = (TextView) titleView.findViewById(R.id.title);
		colorGrid = (GridView) pickerView.findViewById(R.id.gridViewBkColor);
		iconGrid = (GridView) pickerView.findViewById(R.id.gridViewIcon);
		customColorButton = (Button) pickerView.findViewById(R.id.buttonCustomColor);
		
		titleText.setText(R.string.title_icon_picker);
		colorAdapter = new BackgroundColorAdapter(getActivity());
		
		// Account and category screens get their own icon sets, and any other host gets the
		// default set.
		IconSet iconSet = IconSet.Default;
		if(getActivity() instanceof AccountActivity)
			iconSet = IconSet.Account;
		else if(getActivity() instanceof CategoryActivity)
			iconSet = IconSet.Category;
		
		iconAdapter = new IconAdapter(getActivity(), iconSet);
		colorGrid.setAdapter(colorAdapter);
		iconGrid.setAdapter(iconAdapter);
		// The tags must be set before updatePreview runs and before the grids draw, because the
		// getters and both adapters unbox them, and a null tag would throw on unboxing.
		colorGrid.setTag(savedInstanceState.getInt("bkcolor"));
		iconGrid.setTag(savedInstanceState.getInt("icon"));

		titleText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_DialogWindowTitle);
		
		// define dialog
		updatePreview();
		
		OnClickListener okListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(onPickIconListener!=null)
					onPickIconListener.onIconPicked(getSelectedColor(), getSelectedIcon());
				dialog.dismiss();
			}
		};
		OnClickListener cancelListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The color adapter's item is the color value itself, so it goes into the tag as
				// an Integer. Redrawing the grid then moves the check mark to the clicked cell.
				colorGrid.setTag(colorAdapter.getItem(position));
				colorAdapter.notifyDataSetChanged();
				iconAdapter.notifyDataSetChanged();
				updatePreview();
			}
		});

		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// IconAdapter.getItem returns null, so the resource id is taken from getItemId and
				// narrowed back to int to match what the getters unbox.
				iconGrid.setTag((int)iconAdapter.getItemId(position));
				iconAdapter.notifyDataSetChanged();
				iconGrid.refreshDrawableState();
				iconGrid.invalidate();					
				updatePreview();
			}
		});
		
		customColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom picker starts from the current choice, which may be a grid color or
				// an earlier custom color.
				showColorPicker((Integer)colorGrid.getTag());
			}
		});

		builder.setCustomTitle(titleView)
			.setView(pickerView)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, cancelListener);
	
		// "colorPicker" is present only if the picker was showing at save time. Reopening is
		// posted 10 ms later, so it runs after this method returns and the dialog has been built.
		if(savedInstanceState.containsKey("colorPicker")) {
			final int color = savedInstanceState.getInt("colorPicker");
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 showColorPicker(color);
		         } 
		    }, 10);
		}
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		try {
			// The host activity must implement OnPickIconListener, or attaching fails with a
			// ClassCastException that names the activity.
			onPickIconListener = (OnPickIconListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPickIconListener");
        }
	}
	
	/**
	 * Both getters are valid only after onCreateDialog has set the grid tags.
	 */
	public int getSelectedColor() {
		return (Integer)colorGrid.getTag();
	}

	public int getSelectedIcon() {
		return (Integer)iconGrid.getTag();
	}

	protected void updatePreview() {
		iconPreview.setBackgroundColor(getSelectedColor());
		iconPreview.setImageResource(getSelectedIcon());
	}
	
    protected void showColorPicker(int initialColor) {
    	HSVColorPickerDialog hsvDlg = new HSVColorPickerDialog(getActivity(), initialColor, new OnColorSelectedListener(){
			@Override
			public void onColorSelected(Integer color) {
				// A custom color may not match any palette entry, in which case no grid cell shows
				// the check mark, but the preview and OK still use it.
				colorGrid.setTag(color);
				colorAdapter.notifyDataSetChanged();
				updatePreview();
			}});
    	// The picker is kept in the button's tag so that onSaveInstanceState can record its color
    	// and onDestroyView can dismiss it.
    	customColorButton.setTag(hsvDlg);
    	hsvDlg.show();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("bkcolor", (Integer)colorGrid.getTag());
		outState.putInt("icon", (Integer)iconGrid.getTag());
		// keep the color picker open across recreation
		if(customColorButton.getTag()!=null) {
			HSVColorPickerDialog hsvDlg = (HSVColorPickerDialog)customColorButton.getTag();
			// Only a picker still on screen is recorded, so one the user already closed is not
			// reopened.
			if(hsvDlg.isShowing())
				outState.putInt("colorPicker", hsvDlg.getColor());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// The picker goes with this dialog; a recreated one reopens it from the saved state
		if(customColorButton.getTag()!=null)
			((HSVColorPickerDialog)customColorButton.getTag()).dismiss();
		super.onDestroyView();
	}
    
	public class BackgroundColorAdapter extends BaseAdapter  {

		private Context context;
		private Colors colors = null;

		public BackgroundColorAdapter(Context context) {
			this.context = context;
			this.colors = new Colors(context);
		}

		@Override
		public int getCount() {
			return colors.getCount();
		}

		@Override
		public Object getItem(int position) {
			return colors.getColor(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the color value widened to long, the same value getItem returns.
			return colors.getColor(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ImageView imageView;
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(context);
	            // Each cell is 48 dp converted to pixels and rounded up; for example, a density of
	            // 1.5 gives 72 px square cells.
	            int pixels = (int) Math.ceil(48 * context.getResources().getDisplayMetrics().density);
	            imageView.setLayoutParams(new GridView.LayoutParams(pixels, pixels));
	            imageView.setPadding(8, 8, 8, 8);
	        } else {
	            imageView = (ImageView) convertView;
	        }
			int bkColor = colors.getColor(position);
			imageView.setBackgroundColor(bkColor);
			// The check mark appears only on the cell whose color equals the grid's tag. A
			// resource id of 0 clears any mark left on a recycled view.
			imageView.setImageResource((bkColor==(Integer)parent.getTag())?R.drawable.ic_action_dark_ok:0);
			return imageView;
		}		
	}

	public class IconAdapter extends BaseAdapter  {

		private Context context;
		private Icons icons = null;

		public IconAdapter(Context context, IconSet imageSource) {
			this.context = context;
			this.icons = new Icons(imageSource);
		}

		@Override
		public int getCount() {
			return icons.getCount();
		}

		@Override
		public Object getItem(int position) {
			// There is no item object, so callers read the icon's resource id through getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return icons.getIcon(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ImageView imageView;
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(context);
	            int pixels = (int) Math.ceil(48 * context.getResources().getDisplayMetrics().density);
	            imageView.setLayoutParams(new GridView.LayoutParams(pixels, pixels));
	            imageView.setScaleType(ImageView.ScaleType.CENTER);
	        } else {
	            imageView = (ImageView) convertView;
	        }
			int icon = icons.getIcon(position);
			imageView.setImageResource(icon);
			// The cell at the selected icon's position in this set gets the selection background.
			// Every other cell is set to dark gray, which also clears a highlight left on a
			// recycled view.
			if(this.getPositionOfIcon((Integer)parent.getTag())==position) {
				imageView.setBackgroundResource(R.drawable.icon_selected);
			} else {			
				imageView.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
			}
	        return imageView;
		}		
		
		public int getPositionOfIcon(int image) {
			return icons.indexOf(image);
		}
	}
}
