/*
 * Declares a click callback that receives the clicked view, a position and an id.
 */
package com.dradania.annotation;

import android.view.View;

public interface AbsAnnotation {
	public interface OnAnnotationListener {
		boolean onClick(View v, int position, long id);
	}
}
