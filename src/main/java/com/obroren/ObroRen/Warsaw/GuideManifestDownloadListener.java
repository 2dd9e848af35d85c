/*
 * Callbacks reporting a guide manifest download's progress, completion, abort or failure.
 */
package com.obroren.ObroRen.Warsaw;

public interface GuideManifestDownloadListener {
	
	void onProgress(double p);
	void onComplete(GuideManifest gm);
	void onAbort(GuideManifest gm);
	void onFail(String msg);

}
