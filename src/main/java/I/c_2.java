/*
 * Adapts a v_2 to the T_2 interface by handing each call to it, and e exposes the wrapped
 * instance.
 */
package I;

import E.c1_2;
import E.v_2;

import x.T_2;

/**
 * Forwards every call to the wrapped {@link v_2}.
 */
public final class c_2 implements T_2 {

    private final v_2 a;

    public c_2(v_2 cameraControl) {
        a = cameraControl;
    }

    @Override
    public void a(F.h_2.b_2 callback) {
        a.a(callback);
    }

    @Override
    public c1_2 b() {
        return a.b();
    }
    /**
     * Unlike the other methods, this one unwraps the object returned by v_2.c and returns its b
     * value.
     */
    @Override
    public int c() { return a.c().b(); }
    @Override
    public long d() { return a.d(); }

    public v_2 e() {
        return a;
    }

}
