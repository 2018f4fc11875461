/*
 * Holds one fixed resource id as a compile-time constant.
 */
package res.ids;

public abstract class ResourceIds {
	public static final int resourceId = 0x7f080465;
}
