/*
 * Two factories for a block: `a` builds b_2, passing null or 0 for the other arguments along with
 * mask 14, and `b` builds p_2.
 */
package o3;

abstract class h_2 {

    public static final e_2 a(d3.p_2 block) {
        return new b_2(block, null, 0, null, 14, null);
    }

    public static final e_2 b(d3.p_2 block) {
        return new p_2(block);
    }
}
