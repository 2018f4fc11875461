package base;

/**
 * Common parent of the app's callback interfaces.
 */
public interface CallbackBase {
}
