/*
 * Holds four float zoom values that are fixed at construction, and gives them value equality
 * against any h_2 by comparing raw float bits through h_2's accessors. Because of this, an a_2 can
 * equal an instance of another h_2 subtype that reports the same four values.
 */
package I;

/**
 * Zoom状態を格納する不変クラス
 */
final class a_2 extends h_2 {
    private final float zoomRatio;
    private final float maxZoomRatio;
    private final float minZoomRatio;
    private final float linearZoom;

    a_2(float zoomRatio, float maxZoomRatio, float minZoomRatio, float linearZoom) {
        this.zoomRatio = zoomRatio;
        this.maxZoomRatio = maxZoomRatio;
        this.minZoomRatio = minZoomRatio;
        this.linearZoom = linearZoom;
    }

    /**
     * The accessors map as follows: a gives the maximum ratio, b the current ratio, c the linear
     * zoom and d the minimum ratio. equals relies on this same mapping.
     */
    @Override
    public float a() {
        return maxZoomRatio;
    }

    @Override
    public float b() {
        return zoomRatio;
    }

    @Override
    public float c() {
        return linearZoom;
    }

    @Override
    public float d() {
        return minZoomRatio;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof h_2) {
            h_2 other = (h_2) o;
            // Comparing floatToIntBits instead of using == makes NaN equal to NaN, and makes 0.0f
            // differ from -0.0f. This keeps equals consistent with hashCode, which hashes the same
            // bit patterns.
            if (Float.floatToIntBits(zoomRatio) == Float.floatToIntBits(other.b())
                    && Float.floatToIntBits(maxZoomRatio) == Float.floatToIntBits(other.a())
                    && Float.floatToIntBits(minZoomRatio) == Float.floatToIntBits(other.d())
                    && Float.floatToIntBits(linearZoom) == Float.floatToIntBits(other.c())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The fields are folded in the same order equals checks them, each step multiplying by
        // 1000003 and XOR-ing in the next field's bits, so equal values always give equal hashes.
        return (((Float.floatToIntBits(zoomRatio) ^ 0xf4243) * 1000003 ^ Float.floatToIntBits(maxZoomRatio)) * 1000003
                ^ Float.floatToIntBits(minZoomRatio)) * 1000003 ^ Float.floatToIntBits(linearZoom);
    }

    @Override
    public String toString() {
        return "ImmutableZoomState{zoomRatio=" + zoomRatio + ", maxZoomRatio=" + maxZoomRatio + ", minZoomRatio="
                + minZoomRatio + ", linearZoom=" + linearZoom + "}";
    }
}
