package core;

/**
 * An event that a connection controller is handed.
 */
public class ConnectionEvent {
}
