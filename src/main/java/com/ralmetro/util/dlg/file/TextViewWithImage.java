package com.ralmetro.util.dlg.file;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An (horizontal) linear layout containing an ImageView and a TextView.
 */
public class TextViewWithImage extends LinearLayout {

	/**
	 * The image of this compound view.
	 */
	private ImageView imageView;
	
	/**
	 * The text of this compound view.
	 */
	private TextView textView;
	
	/**
	 * Create a new compound view object.
	 * @param context android context
	 */
	public TextViewWithImage(Context context) {
		
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		imageView = new ImageView(context);
		textView = new TextView(context);
		
		// Width 0 with weights 1 and 3 splits the row: for example, on a 400px row the icon gets
		// 100px and the text 300px.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		params.weight = 1;
		addView(imageView, params);
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3);
		params.gravity = Gravity.CENTER_VERTICAL;
		addView(textView, params);
	}
	
	/**
	 * Gets the text.
	 * @return The text displayed.
	 */
	public CharSequence getText(){
		
		return textView.getText();
	}
	
	/**
	 * Sets the image.
	 * @param imageId the image resource
	 */
	public void setImageResource(int imageId){
		
		// -1 means no image. The view is hidden rather than left blank, so it takes no space.
		if (imageId == -1) {
			imageView.setVisibility(GONE);
		}
		else {
			imageView.setImageResource(imageId);
			imageView.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Sets the text.
	 * @param text text to be displayed
	 */
	public void setText(String text){
		
		textView.setText(text);
	}
}
