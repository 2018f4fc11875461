package core;

/**
 * Something that holds resources until it is shut down.
 */
public interface Disposable {
}
