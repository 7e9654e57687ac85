// Stand-in for the fragment manager internals that BackPressCallback(fragmentManager) reaches:
// the served androidx.fragment keeps them out of its API. A plain holder of the members that
// BackPressCallback calls, with no fragment work behind them.
package fragment;

import android.util.Log;

import java.util.ArrayList;

public class FragmentManager {
    /** The back stack transition in progress, or null. */
    public Transition transition;
    /** Set while pending operations run. */
    public boolean handlingTransition;

    /** Whether the fragment manager logs at this level. */
    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    /** Runs the pending operations. */
    public boolean execPendingActions(boolean allowStateLoss) {
        return false;
    }

    /** Runs the postponed transactions. */
    public void forcePostponedTransactions() {
    }

    /** A back stack transition. */
    public static class Transition {
        /** Whether it is committed. */
        public boolean committed;
        /** Runnables to run once it is committed; made when first needed. */
        public ArrayList<Runnable> commitRunnables;

        /** Steps back the nesting of its operations. */
        public void stepBackNesting() {
        }

        /** Commits it. */
        public void commit(boolean allowStateLoss, boolean now) {
        }
    }
}
