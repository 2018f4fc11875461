/*
 * Stores a block and runs it when the base class p3.a_2 calls `e` with a scope and continuation.
 * If the block returns the marker from V2.b_2.e(), that marker is passed through unchanged; any
 * other result becomes s_2.a.
 */
package o3;

import R2.s_2;

import n3.r_2;

abstract class c_2 extends p3.a_2 {

    private final d3.p_2 d;

    public c_2(d3.p_2 block, U2.g_2 context, int capacity, n3.a_2 onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.d = block;
    }

    static Object access$000(c_2 flow, r_2 scope, U2.d_2 cont) {
        Object result = flow.d.i(scope, cont);
        if (result == V2.b_2.e()) {
            return result;
        }
        return s_2.a;
    }

    @Override
    protected Object e(r_2 scope, U2.d_2 cont) {
        return access$000(this, scope, cont);
    }

    @Override
    public String toString() {
        // Shows the stored block in front of the base description.
        return "block[" + d + "] -> " + super.toString();
    }
}
