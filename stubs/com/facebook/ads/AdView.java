/*
 * Stand-in for Facebook Audience Network's AdView, an ad service that is not rebuilt here: a
 * plain, empty View of the banner's size, so that the screen lays out as on a device. Nothing
 * ever loads.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Like Facebook's real AdView, which fills its parent's width, this stub is instead fixed
        // at the given size.
        setLayoutParams(new ViewGroup.LayoutParams(
                Math.round(size.width * density), Math.round(size.height * density)));
    }

    /**
     * Does nothing here; the real AdView requests and shows a banner.
     */
    public void loadAd() {
    }
}
