// Stand-in for the ad SDK: an empty banner view; no ad is served, requests are only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "banner " + adUnitId + " requested, no ad served");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

}
