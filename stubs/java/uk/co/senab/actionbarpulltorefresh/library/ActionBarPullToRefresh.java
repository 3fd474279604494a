/*
 * Stand-in for the pull-to-refresh library (not served by any registry): only the members the app
 * calls, written from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/** Builder that wires a PullToRefreshLayout: from(activity)...setup(layout). */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private boolean mAllChildrenArePullable;
        private OnRefreshListener mListener;

        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mAllChildrenArePullable, mListener);
        }
    }
}
