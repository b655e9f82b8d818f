package pax.ecr.protocol.api;

/**
 * The caller's handler for report frames (package 3) from the terminal.
 */
public interface IReport {
    /** Returns the body of the report response sent back to the terminal. */
    byte[] handleReport(byte[] body);
}
