/*
 * Runs its stored block in `c` with the collector and continuation. A result equal to the marker
 * from V2.b_2.e() is returned as is; any other result becomes s_2.a.
 */
package o3;

import R2.s_2;

final class p_2 extends a_2 {

    private final d3.p_2 a;

    public p_2(d3.p_2 block) {
        this.a = block;
    }

    @Override
    public Object c(f_2 collector, U2.d_2 cont) {
        Object result = a.i(collector, cont);
        if (result == V2.b_2.e()) {
            return result;
        }
        return s_2.a;
    }
}
