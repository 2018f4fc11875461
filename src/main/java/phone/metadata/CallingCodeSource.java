package phone.metadata;

/**
 * A source of metadata keyed by calling code.
 */
public interface CallingCodeSource {
}
