/*
 * Wraps a flow in d_2 using the identity key selector and the default equivalence test held in the
 * two static fields.
 */
package o3;

abstract class l_2 {

    private static final d3.l_2 a_5 = l_2$b.f;

    private static final d3.p_2 b_4 = l_2$a.f;

    public static final e_2 a(e_2 flow) {
        return b(flow, a_5, b_4);
    }

    /**
     * Fields are compared by reference, so a d_2 built with these same two functions is returned
     * as is rather than wrapped again.
     */
    private static final e_2 b(e_2 flow, d3.l_2 keySelector, d3.p_2 areEquivalent) {
        if (flow instanceof d_2) {
            d_2 distinctFlow = (d_2) flow;
            if (distinctFlow.b == keySelector && distinctFlow.c == areEquivalent) {
                return flow;
            }
        }
        return new d_2(flow, keySelector, areEquivalent);
    }
}
