/*
 * Static entry points, each forwarding its arguments unchanged to a helper class in the same
 * package, so the behaviour lives in k_2, h_2, l_2, n_2, j_2, i_2, m_2 and o. No method keeps
 * state or checks its input here.
 */
package o3;

import d3.r_2;

import l3.C_2;
import l3.j0_2;

import n3.t_2;

public abstract class g_2 {

    public static final e_2 a(e_2 flow, int capacity, n3.a_2 onBufferOverflow) {
        return k_2.a(flow, capacity, onBufferOverflow);
    }

    /**
     * Bit 1 of mask replaces capacity with -2 and bit 2 replaces onBufferOverflow with SUSPEND, as
     * k_2.b shows.
     */
    public static e_2 b(e_2 flow, int capacity, n3.a_2 onBufferOverflow, int mask, Object obj) {
        return k_2.b(flow, capacity, onBufferOverflow, mask, obj);
    }

    public static final e_2 c(d3.p_2 block) {
        return h_2.a(block);
    }

    public static final Object d(e_2 flow, f_2 collector, U2.d_2 cont) {
        return n_2.a(flow, collector, cont);
    }

    public static final Object e(e_2 flow, U2.d_2 cont) {
        return j_2.a(flow, cont);
    }

    public static final e_2 f(e_2 flow) {
        return k_2.c(flow);
    }

    public static final e_2 g(e_2 flow) {
        return l_2.a(flow);
    }

    public static final Object h(f_2 collector, t_2 channel, U2.d_2 cont) {
        return i_2.b(collector, channel, cont);
    }

    /**
     * Forwards to m_2.a, whose body is empty.
     */
    public static final void i(f_2 collector) {
        m_2.a(collector);
    }

    public static final e_2 j(d3.p_2 block) {
        return h_2.b(block);
    }

    public static final j0_2 k(e_2 flow, C_2 scope) {
        return j_2.b(flow, scope);
    }

    public static final e_2 l(e_2 flow, d3.p_2 block) {
        return o.a(flow, block);
    }

    public static final e_2 m(e_2 flow, r_2 context) {
        return n_2.d(flow, context);
    }
}
