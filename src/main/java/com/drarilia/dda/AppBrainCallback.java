package com.drarilia.dda;

import com.appbrain.f_2;

// CALLBACK
final class AppBrainCallback implements f_2 {

	/**
	 * Both a overloads are required by f_2. Only a false result triggers showFallback.
	 */
	@Override
	public final void a(boolean popUp) {
		// Log the result, fall back when the pop up failed
		MainActivity.logEvent(popUp ? "91 Appbrain - show" : "92 Appbrain - error");
		if (!popUp)
			MainActivity.showFallback();
	}

	@Override
	public final void a() {
		// Show the banner slot
		MainActivity.showAdSlot("aBanner");
	}
}
