// Stand-in for the UXCam session-recording SDK (not served by the registry; analytics are not rebuilt): a no-op.
package com.uxcam;

public final class UXCam {

	private UXCam() {
	}

	public static void startWithKey(String appKey) {
	}
}
