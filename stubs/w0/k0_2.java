// Stand-in for the fragment manager internals that BackPressCallback(fragmentManager) reaches:
// the served androidx.fragment keeps them out of its API. A plain holder of the members that
// BackPressCallback calls, with no fragment work behind them.
package w0;

import android.util.Log;

import java.util.ArrayList;

public class k0_2 {
    /** The back stack transition in progress, or null. */
    public Transition h;
    /** Set while pending operations run. */
    public boolean i;

    /** Whether the fragment manager logs at this level. */
    public static boolean J(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    /** Runs the pending operations. */
    public boolean z(boolean allowStateLoss) {
        return false;
    }

    /** Runs the postponed transactions. */
    public void D() {
    }

    /** A back stack transition. */
    public static class Transition {
        /** Whether it is committed. */
        public boolean r;
        /** Runnables to run once it is committed; made when first needed. */
        public ArrayList<Runnable> p;

        /** Steps back the nesting of its operations. */
        public void d() {
        }

        /** Commits it. */
        public void e(boolean allowStateLoss, boolean now) {
        }
    }
}
