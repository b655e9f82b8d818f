/*
 * send records each frame the host writes and queues the bytes of whatever answer() returns for
 * it; recv hands those bytes out in order, so every reply exists only once the host has sent the
 * frame that provokes it. Between calls, answer() keeps the request being put together, the
 * response already split into frames, and whether a report is still waiting for its answer. The
 * static helpers build and take apart frames: STX 2, a 1, the package, frame and body length as
 * 16-bit big-endian values, the body, an XOR LRC and an ETX byte.
 */
package pax.ecr.protocol.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

/**
 * Test link that plays the terminal: it answers each frame the host sends and records them all.
 * A sync gets the sizes; each data frame an ACK; a whole request (an optional report first) is
 * echoed back as the response, one frame per ACK of the host. Tests override answer() to deviate.
 */
class ScriptedTerminal implements IProtoComm {
    int packSize = 64;
    int frameSize = 4;
    byte[] report;
    boolean waitForReportAnswer = true;
    final List<byte[]> sent = new ArrayList<>();
    /**
     * Bytes of the reply frames, which recv consumes across frame boundaries.
     */
    private final ArrayDeque<Byte> incoming = new ArrayDeque<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private List<byte[]> response = new ArrayList<>();
    /**
     * While this is true, confirm frames get no reply, because the response waits for the report's
     * answer.
     */
    private boolean reportOpen;

    static int packNo(byte[] frame) {
        return ByteUtils.readShort(frame, 2);
    }

    static int frameNo(byte[] frame) {
        return ByteUtils.readShort(frame, 4);
    }

    static byte[] body(byte[] frame) {
        // Skips the 8-byte head and drops the trailing LRC and ETX.
        return Arrays.copyOfRange(frame, 8, frame.length - 2);
    }

    static byte[] frame(int packNo, int frameNo, byte[] body, int etx) {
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
        // The LRC byte starts at 0, so XORing every earlier byte into it leaves their LRC.
        for (int i = 0; i < f.length - 2; i++) {
            f[f.length - 2] ^= f[i];
        }
        f[f.length - 1] = (byte) etx;
        return f;
    }

    static byte[] confirm(int frameNo, int code) {
        return frame(0, frameNo, new byte[] {(byte) code}, 3);
    }

    /** Frame frameNo (from 1) of the response to the last whole request. */
    byte[] responseFrame(int frameNo) {
        return response.get(frameNo - 1);
    }

    byte[][] answer(byte[] f) {
        int pack = packNo(f);
        byte[] body = body(f);
        if (pack == 1) {
            // Two 4-byte big-endian ints, packSize then frameSize; only their low bytes are set,
            // so values above 255 do not survive.
            byte[] sizes = {0, 0, 0, 0, 0, 0, 0, 0};
            sizes[3] = (byte) packSize;
            sizes[7] = (byte) frameSize;
            return new byte[][] {frame(1, 1, sizes, 3)};
        }
        if (pack == 3) {
            reportOpen = false;
            return new byte[][] {confirm(1, 6), responseFrame(1)};
        }
        if (pack == 0) {
            // An ACK moves on to the next frame and a NAK asks for the same one again; for
            // example, an ACK of frame 2 gives frame 3.
            int next = body[0] == 6 ? frameNo(f) + 1 : frameNo(f);
            // Nothing is sent past the last frame or while a report is open.
            if (reportOpen || next > response.size()) {
                return new byte[0][];
            }
            return new byte[][] {responseFrame(next)};
        }
        if (pack >= 1000) {
            if (frameNo(f) == 1) {
                request.reset();
            }
            request.write(body, 0, body.length);
            // ETX 23 means more frames follow, so only a confirm goes back.
            if (f[f.length - 1] == 23) {
                return new byte[][] {confirm(frameNo(f), 6)};
            }
            // The response is the request itself, under the same package number.
            response = split(pack, request.toByteArray());
            List<byte[]> out = new ArrayList<>(List.of(confirm(frameNo(f), 6)));
            if (report != null) {
                out.add(frame(3, 1, report, 3));
                reportOpen = waitForReportAnswer;
            }
            if (!reportOpen) {
                out.add(responseFrame(1));
            }
            return out.toArray(new byte[0][]);
        }
        return new byte[0][];
    }

    private List<byte[]> split(int pack, byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        // Ten bytes at frameSize 4 give frames 1 to 3 of 4, 4 and 2 bytes, with ETX 23, 23 and 3.
        for (int offset = 0, no = 1; offset < data.length; offset += frameSize, no++) {
            int end = Math.min(offset + frameSize, data.length);
            frames.add(frame(pack, no, Arrays.copyOfRange(data, offset, end), end < data.length ? 23 : 3));
        }
        return frames;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void reset() {
        incoming.clear();
    }

    @Override
    public void send(byte[] data) throws EcrProtocolException {
        // Stores a copy, so later changes to the host's buffer cannot alter the record.
        sent.add(data.clone());
        for (byte[] f : answer(data)) {
            for (byte b : f) {
                incoming.add(b);
            }
        }
    }

    @Override
    public byte[] recv(int len) {
        // An empty queue gives null, as a time-out would, except for len 0, which gives an empty
        // array.
        if (len > 0 && incoming.isEmpty()) {
            return null;
        }
        byte[] out = new byte[Math.min(len, incoming.size())];
        for (int i = 0; i < out.length; i++) {
            out[i] = incoming.poll();
        }
        return out;
    }
}
