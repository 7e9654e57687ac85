// Stand-in for the fragment manager's runnable that BackPressCallback appends to a cancelled
// transition (kind 14, with its fragment manager as target). It holds both and does nothing.
package fragment;

public class FragmentManagerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public FragmentManagerRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
    }
}
