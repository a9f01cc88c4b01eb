/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which no open registry serves. An ad service is
 * not rebuilt here: no ad ever loads, so isLoaded() is false and the screen goes on as without one.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** No ad is ever shown, so the listener is never called. */
	public void setAdListener(AdListener adListener) {
	}

	/** The stand-in fetches nothing. */
	public void loadAd(AdRequest adRequest) {
	}

	public boolean isLoaded() {
		return false;
	}

	/** With no ad loaded there is nothing to show, as in the real service. */
	public void show() {
	}
}
