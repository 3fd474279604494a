/*
 * Lets a decoder be initialised with an output surface and a video size.
 */
package com.telverel.receiverutil;

import android.view.Surface;

public interface DecoderAndSurfaceViewRenderInterface
{
	public boolean init(Surface surface, int videoWidth, int videoHeight);
}
