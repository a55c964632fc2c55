/*
 * Applies one bundled font to a whole view tree. The public entry loads the font from the app's
 * assets, and the private overload walks the tree recursively, setting the font on each TextView
 * it meets.
 */
package com.ralnovio.fastbatterycharger;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

	public static void setCustomFont(View view, AssetManager assets) {
		// A new Typeface is built from the asset on every call, and createFromAsset throws if the
		// path is not in the assets.
		setCustomFont(view, Typeface.createFromAsset(assets, "fonts/DejaVuSans.ttf"));
	}

	// Sets the typeface on every TextView inside the view, nested ones included.
	private static void setCustomFont(View view, Typeface typeface) {
		// Checked before ViewGroup, so TextView subclasses such as Button and EditText also get
		// the font.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setCustomFont(group.getChildAt(i), typeface);
		}
	}

}
