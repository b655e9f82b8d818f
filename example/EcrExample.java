/*
 * Example: a cash register driving EcrProtocolHost over a TCP link to the stand-in terminal of
 * stubs/. Settings (system properties): host (127.0.0.1), port (4560). Run with example/run.sh.
 * Debug logging stays off: android.util.Log needs an Android runtime, which a plain JVM lacks.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pax.ecr.protocol.api.EcrProtocolHost;
import pax.ecr.protocol.api.IReport;
import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

/**
 * Runs against whatever listens on the given address: two requests, each followed by its response,
 * then a request one byte over the terminal's packSize, then a cancel.
 */
public class EcrExample {

    /** IProtoComm over a socket. A broken socket is -110, which ends a send at once. */
    static class SocketComm implements IProtoComm {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        /**
         * The time-out set here bounds every later read, so it is how long recv waits before
         * giving back what it has.
         */
        SocketComm(Socket socket, int timeoutMs) throws IOException {
            this.socket = socket;
            this.socket.setSoTimeout(timeoutMs);
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected() && !socket.isClosed();
        }

        @Override
        public void reset() {
            try {
                // available() counts only bytes readable without blocking, so reset never waits
                // for input; it loops because skip may drop fewer bytes than asked.
                while (in.available() > 0) {
                    in.skip(in.available());
                }
            } catch (IOException e) {
                // reset declares no exception, so a failure here is only printed.
                System.out.println("host: reset failed: " + e);
            }
        }

        @Override
        public void send(byte[] data) throws EcrProtocolException {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                throw new EcrProtocolException(-110);
            }
        }

        /** What arrived within the socket's time-out: len bytes, fewer, or null for none. */
        @Override
        public byte[] recv(int len) throws EcrProtocolException {
            // With len 0 the loop never runs and an empty array comes back.
            byte[] data = new byte[len];
            int got = 0;
            try {
                while (got < len) {
                    // read can return fewer bytes than asked, so it reads into the rest of the
                    // buffer until len bytes are in or the time-out ends the wait.
                    int n = in.read(data, got, len - got);
                    // -1 means the other side closed the socket, which counts as a broken link
                    // rather than a short read.
                    if (n < 0) {
                        throw new EcrProtocolException(-110);
                    }
                    got += n;
                }
            } catch (SocketTimeoutException e) {
                // Asked for 8 bytes with 3 arrived, this gives a 3-byte copy; nothing at all gives
                // null.
                return got == 0 ? null : Arrays.copyOf(data, got);
            } catch (IOException e) {
                throw new EcrProtocolException(-110);
            }
            return data;
        }
    }

    /** The stand-in may still be starting: try for a few seconds. */
    private static Socket connect(String address, int port) throws IOException, InterruptedException {
        // Up to 50 attempts with 200 ms pauses between them, roughly ten seconds, before the last
        // connection error is thrown.
        for (int tries = 1; ; tries++) {
            try {
                return new Socket(address, port);
            } catch (IOException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String address = System.getProperty("host", "127.0.0.1");
        int port = Integer.getInteger("port", 4560);

        // Prints each report as UTF-8 text and answers it with the same text after "seen: ".
        IReport report = body -> {
            String text = new String(body, StandardCharsets.UTF_8);
            System.out.println("host: report from terminal: " + text);
            return ("seen: " + text).getBytes(StandardCharsets.UTF_8);
        };

        try (Socket socket = connect(address, port)) {
            // Each read through this link waits at most one second.
            EcrProtocolHost host = new EcrProtocolHost(new SocketComm(socket, 1000), report);

            String[] requests = {"SALE 12.50", "REFUND 3.20 ORDER 2026-0042 CARD ENDING 4242"};
            for (String request : requests) {
                System.out.println("host: sending " + request.length() + " bytes: " + request);
                // The first send also syncs with the terminal; the response is read only after the
                // whole request has gone out.
                host.send(request.getBytes(StandardCharsets.UTF_8));
                System.out.println("host: response: " + new String(host.recv(), StandardCharsets.UTF_8));
            }
            // Printed after the requests because both sizes are -1 until the first send's sync has
            // read them from the terminal.
            System.out.println("host: packSize " + host.getPackSize() + ", frameSize " + host.getFrameSize());

            try {
                // A zero-filled request one byte over packSize; the host refuses it with -103
                // before sending any of it.
                host.send(new byte[host.getPackSize() + 1]);
            } catch (EcrProtocolException e) {
                System.out.println("host: request of " + (host.getPackSize() + 1) + " bytes refused: "
                        + e.getExceptionCode());
            }

            // cancel sends one frame of package 4; nothing is read afterwards.
            host.cancel();
            System.out.println("host: cancel sent");
        }
    }
}
