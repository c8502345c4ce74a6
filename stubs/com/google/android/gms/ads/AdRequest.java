/*
 * Stand-in for Google Mobile Ads' AdRequest, an ad service that is not rebuilt here: it carries
 * nothing, since no ad ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        /**
         * The id is ignored here, unlike the real builder, which asks for test ads on that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
