/*
 * Stand-in for the pull-to-refresh library (not served by any registry): only the members the app
 * calls, written from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Told when the user has pulled a view far enough to refresh it. */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
