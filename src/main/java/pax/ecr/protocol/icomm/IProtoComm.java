package pax.ecr.protocol.icomm;

import pax.ecr.protocol.exception.EcrProtocolException;

/**
 * The link to the terminal, supplied by the caller of EcrProtocolHost.
 */
public interface IProtoComm {
    boolean isConnected();

    /** Drops input that has arrived and not been read. */
    void reset();

    void send(byte[] data) throws EcrProtocolException;

    /**
     * Gives what arrived within the link's time-out: len bytes, fewer, or null when the rest did
     * not come. recv(0) gives an empty array. A broken link throws -110.
     */
    byte[] recv(int len) throws EcrProtocolException;
}
