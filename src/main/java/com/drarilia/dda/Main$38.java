package com.drarilia.dda;

final class Main$38 implements Runnable {

	final Main main;

	Main$38(Main main) {
		this.main = main;
	}

	/**
	 * INTER_RESUME defaults to false, so nothing shows until that preference is set.
	 */
	@Override
	public final void run() {
		// Show resume popup if active, if not already showing, if enabled
		if (!Main.resumed || Main.adShowing
				|| !AppHelper.prefs().getBoolean("INTER_RESUME", false))
			return;
		Main.logEvent("09 Main - resume");
		Main.showInterstitial(Main.interstitial);
	}
}
