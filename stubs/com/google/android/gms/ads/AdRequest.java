package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, which cannot be had here: its builder makes an empty one.
 */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
