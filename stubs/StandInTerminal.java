/*
 * Stand-in for the payment terminal, for the example only: the terminal is a device and is not
 * rebuilt. It speaks the frame format of EcrProtocolHost over TCP on 127.0.0.1, serves one link
 * and prints what it receives. It answers a sync with its sizes, ACKs each data frame whose LRC
 * checks (NAKs it otherwise), sends a report computed from each whole request, and then sends the
 * request back as the response under the same package number.
 *
 * Settings (system properties): port (4560), packSize (64), frameSize (16).
 * Run: java -Dport=4560 stubs/StandInTerminal.java
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInTerminal {
    private static final int ACK = 6;
    private static final int NAK = 21;
    private static final int ETX_NEXT = 23;
    private static final int ETX_END = 3;

    private static class Frame {
        int packNo;
        int frameNo;
        byte[] body;
        int etx;
        boolean lrcOk;
    }

    private final DataInputStream in;
    private final OutputStream out;
    private final int packSize;
    private final int frameSize;

    StandInTerminal(Socket socket, int packSize, int frameSize) throws IOException {
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.packSize = packSize;
        this.frameSize = frameSize;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 4560);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("terminal: listening on 127.0.0.1:" + port);
            try (Socket socket = server.accept()) {
                new StandInTerminal(socket, Integer.getInteger("packSize", 64),
                        Integer.getInteger("frameSize", 16)).serve();
            }
        }
    }

    void serve() throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        Frame f;
        while ((f = readFrame()) != null) {
            if (f.packNo == 1) {
                System.out.println("terminal: sync, answering packSize " + packSize + ", frameSize " + frameSize);
                byte[] sizes = new byte[8];
                putInt(sizes, 0, packSize);
                putInt(sizes, 4, frameSize);
                send(frame(1, 1, sizes, ETX_END));
            } else if (f.packNo == 4) {
                System.out.println("terminal: cancelled");
            } else if (f.packNo >= 1000) {
                if (!f.lrcOk) {
                    System.out.println("terminal: package " + f.packNo + " frame " + f.frameNo + " LRC wrong, NAK");
                    send(frame(0, f.frameNo, new byte[] {NAK}, ETX_END));
                    continue;
                }
                if (f.frameNo == 1) {
                    request.reset();
                }
                request.write(f.body);
                send(frame(0, f.frameNo, new byte[] {ACK}, ETX_END));
                if (f.etx == ETX_END) {
                    answer(f.packNo, request.toByteArray());
                }
            }
        }
        System.out.println("terminal: link closed");
    }

    /** Sends a report about the whole request, takes its answer, then echoes the request. */
    private void answer(int packNo, byte[] request) throws IOException {
        System.out.println("terminal: request " + packNo + " whole, " + request.length + " bytes: "
                + new String(request, StandardCharsets.UTF_8));
        send(frame(3, 1, ("request of " + request.length + " bytes").getBytes(StandardCharsets.UTF_8), ETX_END));
        Frame r;
        do {
            r = readFrame();
            if (r == null) {
                return;
            }
            if (r.packNo == 3) {
                send(frame(0, 1, new byte[] {(byte) (r.lrcOk ? ACK : NAK)}, ETX_END));
            }
        } while (r.packNo != 3 || !r.lrcOk);
        System.out.println("terminal: report answer: " + new String(r.body, StandardCharsets.UTF_8));

        int frames = (request.length + frameSize - 1) / frameSize;
        for (int no = 1; no <= frames; ) {
            int from = (no - 1) * frameSize;
            int to = Math.min(from + frameSize, request.length);
            send(frame(packNo, no, Arrays.copyOfRange(request, from, to), no < frames ? ETX_NEXT : ETX_END));
            Frame c = readFrame();
            if (c == null) {
                return;
            }
            // Anything but the ACK of this frame sends it again.
            if (c.packNo == 0 && c.frameNo == no && c.lrcOk && c.body.length == 1 && c.body[0] == ACK) {
                no++;
            }
        }
    }

    /** Reads one frame, or gives null when the host closed the link. */
    private Frame readFrame() throws IOException {
        byte[] head = new byte[8];
        try {
            in.readFully(head);
            Frame f = new Frame();
            f.packNo = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
            f.frameNo = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
            f.body = new byte[((head[6] & 0xFF) << 8) | (head[7] & 0xFF)];
            in.readFully(f.body);
            int lrc = in.readUnsignedByte();
            f.etx = in.readUnsignedByte();
            f.lrcOk = (lrc(head) ^ lrc(f.body) ^ lrc) == 0;
            System.out.println("terminal: <- package " + f.packNo + " frame " + f.frameNo + ", " + f.body.length
                    + " body bytes");
            return f;
        } catch (EOFException e) {
            return null;
        }
    }

    private static int lrc(byte[] data) {
        int lrc = 0;
        for (byte b : data) {
            lrc ^= b & 0xFF;
        }
        return lrc;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    private static byte[] frame(int packNo, int frameNo, byte[] body, int etx) {
        byte[] f = new byte[body.length + 10];
        f[0] = 2;
        f[1] = 1;
        f[2] = (byte) (packNo >> 8);
        f[3] = (byte) packNo;
        f[4] = (byte) (frameNo >> 8);
        f[5] = (byte) frameNo;
        f[6] = (byte) (body.length >> 8);
        f[7] = (byte) body.length;
        System.arraycopy(body, 0, f, 8, body.length);
        f[f.length - 2] = (byte) lrc(Arrays.copyOf(f, f.length - 2));
        f[f.length - 1] = (byte) etx;
        return f;
    }

    private void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }
}
