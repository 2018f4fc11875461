/*
 * Singleton two-argument function that returns e3.l_2.a(first, second) as a Boolean; l_2 uses it
 * as its default equivalence test.
 */
package o3;

final class l_2$a extends e3.m_2 implements d3.p_2 {

    public static final l_2$a f = new l_2$a();

    l_2$a() {
        super(2);
    }

    @Override
    public final Boolean i(Object first, Object second) {
        return e3.l_2.a(first, second);
    }
}
