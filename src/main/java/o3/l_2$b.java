/*
 * Singleton one-argument function that returns its argument unchanged; l_2 uses it as its default
 * key selector.
 */
package o3;

final class l_2$b extends e3.m_2 implements d3.l_2 {

    public static final l_2$b f = new l_2$b();

    l_2$b() {
        super(1);
    }

    @Override
    public final Object k(Object it) {
        return it;
    }
}
