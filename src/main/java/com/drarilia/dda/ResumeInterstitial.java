package com.drarilia.dda;

final class ResumeInterstitial implements Runnable {

	final MainActivity main;

	ResumeInterstitial(MainActivity main) {
		this.main = main;
	}

	/**
	 * INTER_RESUME defaults to false, so nothing shows until that preference is set.
	 */
	@Override
	public final void run() {
		// Show resume popup if active, if not already showing, if enabled
		if (!MainActivity.resumed || MainActivity.adShowing
				|| !AppHelper.prefs().getBoolean("INTER_RESUME", false))
			return;
		MainActivity.logEvent("09 Main - resume");
		MainActivity.showInterstitial(MainActivity.interstitial);
	}
}
