// Stand-in for the ad SDK (no ad service here): what an ad is, a banner or an interstitial.
package com.google.ads;

public interface Ad {
}
