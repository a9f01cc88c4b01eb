/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView, which no open registry serves: its life-cycle
 * calls do nothing, since the stand-in ads never load.
 */
package com.google.android.gms.ads;

public class NativeExpressAdView {

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
