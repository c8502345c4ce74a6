/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView, an ad service that is not rebuilt here: a
 * plain, empty View that takes its place in a layout. Nothing ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeExpressAdView extends View {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here; the real view requests and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
