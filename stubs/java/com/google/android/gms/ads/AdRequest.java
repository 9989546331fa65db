// Stand-in for Google's ad request (no registry here serves the ads library): it asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The id is dropped here; Google's builder keeps it so that this device gets test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
