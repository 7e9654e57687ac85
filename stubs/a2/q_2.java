// Stand-in for the fragment manager's runnable that BackPressCallback appends to a cancelled
// transition (kind 14, with its fragment manager as target). It holds both and does nothing.
package a2;

public class q_2 implements Runnable {
    public final int kind;
    public final Object target;

    public q_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
    }
}
