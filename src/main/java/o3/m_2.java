/*
 * The only method accepts a collector and does nothing with it.
 */
package o3;

abstract class m_2 {

    public static final void a(f_2 collector) {
    }
}
