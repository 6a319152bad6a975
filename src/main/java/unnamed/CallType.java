package unnamed;

/**
 * Direction of a recording: an incoming call, an outgoing call, or one the user started.
 */
public enum CallType {
    IN,
    OUT,
    USER
}
