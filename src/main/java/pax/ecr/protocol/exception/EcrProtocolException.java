package pax.ecr.protocol.exception;

/**
 * Protocol failure carrying a negative error code: -100 no link, -101 send ended, -102 retries
 * used up or a received frame out of step (after a resync), -103 package larger than packSize,
 * -104 short read, -105 LRC, -106 framing, -108 sync failed, -110 link failure (thrown by the
 * link only).
 */
public class EcrProtocolException extends Exception {
    private final int exceptionCode;

    public EcrProtocolException(int exceptionCode) {
        super("EcrProtocolException code = " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
