// Stand-in for the ad service's banner view: an empty View of the banner's size that loads and
// shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The id is ignored in this stub; the real AdView throws if it is set twice.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(mAdSize.width * density), (int)(mAdSize.height * density));
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
