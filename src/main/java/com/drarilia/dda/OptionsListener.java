/*
 * Click listener that opens the options of the Pref it was given.
 */
package com.drarilia.dda;

import android.view.View;

final class OptionsListener implements View.OnClickListener {

	final Pref pref;

	OptionsListener(Pref pref) {
		this.pref = pref;
	}

	@Override
	public final void onClick(View view) {
		pref.showOptions();
	}
}
