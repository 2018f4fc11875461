/*
 * Checks and normalises a capacity and overflow pair before wrapping a flow. A flow that is a
 * p3.i_2 is handed to its own helper; any other flow is wrapped in a new p3.d_2.
 */
package o3;

abstract class k_2 {

    public static final e_2 a(e_2 flow, int capacity, n3.a_2 onBufferOverflow) {
        // Only values of at least 0, -1 or -2 pass; for example -3 throws.
        if (capacity < 0 && capacity != -2 && capacity != -1) {
            String message = "Buffer size should be non-negative, BUFFERED, or CONFLATED, but was " + capacity;
            throw new IllegalArgumentException(message.toString());
        }
        if (capacity == -1 && onBufferOverflow != n3.a_2.SUSPEND) {
            throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
        }
        // -1 is allowed only with SUSPEND and becomes capacity 0 with DROP_OLDEST.
        if (capacity == -1) {
            onBufferOverflow = n3.a_2.DROP_OLDEST;
            capacity = 0;
        }
        n3.a_2 overflow = onBufferOverflow;
        if (flow instanceof p3.i_2) {
            return p3.i_2.a_2.a((p3.i_2) flow, null, capacity, overflow, 1, null);
        }
        return new p3.d_2(flow, null, capacity, overflow, 2, null);
    }

    public static e_2 b(e_2 flow, int capacity, n3.a_2 onBufferOverflow, int mask, Object obj) {
        // For example, mask 2 with capacity -1 keeps -1 but forces SUSPEND, which passes the check
        // in `a`.
        return g_2.a(flow, (mask & 1) != 0 ? -2 : capacity, (mask & 2) != 0 ? n3.a_2.SUSPEND : onBufferOverflow);
    }

    public static final e_2 c(e_2 flow) {
        // Following `b` and then `a`, this ends as capacity 0 with DROP_OLDEST.
        return g_2.b(flow, -1, null, 2, null);
    }
}
