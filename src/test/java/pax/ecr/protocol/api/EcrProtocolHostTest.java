/*
 * Runs EcrProtocolHost against ScriptedTerminal and checks what the host wrote, byte for byte or
 * as package/frame traces: the sync on first send, splitting and reassembly of packages, report
 * frames, recovery from NAKs, bad LRCs and out-of-step frames, and the error codes for refused,
 * unlinked, silent and broken cases. JUnit builds a new instance for each test, so every test
 * starts with a fresh terminal, host and report list.
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static pax.ecr.protocol.api.ScriptedTerminal.body;
import static pax.ecr.protocol.api.ScriptedTerminal.confirm;
import static pax.ecr.protocol.api.ScriptedTerminal.frame;
import static pax.ecr.protocol.api.ScriptedTerminal.frameNo;
import static pax.ecr.protocol.api.ScriptedTerminal.packNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.ecr.protocol.exception.EcrProtocolException;

@RunWith(RobolectricTestRunner.class)
public class EcrProtocolHostTest {
    /** Ten bytes: three frames of at most four bytes. */
    private static final byte[] REQUEST = "0123456789".getBytes();

    private final ScriptedTerminal terminal = new ScriptedTerminal();
    private final List<byte[]> reports = new ArrayList<>();
    /**
     * The handler records every report body and answers each with "ok".
     */
    private final EcrProtocolHost host = new EcrProtocolHost(terminal, body -> {
        reports.add(body);
        return "ok".getBytes();
    });

    private interface HostCall {
        void run() throws EcrProtocolException;
    }

    /**
     * Returns the code of the EcrProtocolException the call throws, and fails the test if the call
     * returns normally.
     */
    private static int codeOf(HostCall call) {
        try {
            call.run();
        } catch (EcrProtocolException e) {
            return e.getExceptionCode();
        }
        fail("no EcrProtocolException");
        return 0;
    }

    /** "package/frame" of each frame the host sent, with ACK/NAK for confirm frames. */
    private static List<String> trace(ScriptedTerminal t) {
        List<String> out = new ArrayList<>();
        for (byte[] f : t.sent) {
            String s = packNo(f) + "/" + frameNo(f);
            // Confirm frames are package 0 with a one-byte body: 6 reads as ACK, anything else as
            // NAK.
            out.add(packNo(f) == 0 ? s + (body(f)[0] == 6 ? " ACK" : " NAK") : s);
        }
        return out;
    }

    @Test
    public void firstSendSyncsAndTakesTheTerminalsSizes() throws Exception {
        assertEquals(-1, host.getPackSize());
        assertEquals(-1, host.getFrameSize());

        host.send(REQUEST);

        // Sync frame: 2, 1, package 1, frame 1, body length 0, LRC 3 (2^1^1^1, the XOR of the
        // bytes before it), ETX 3.
        assertArrayEquals(new byte[] {2, 1, 0, 1, 0, 1, 0, 0, 3, 3}, terminal.sent.get(0));
        // ScriptedTerminal's default sizes, read back from the sync answer.
        assertEquals(64, host.getPackSize());
        assertEquals(4, host.getFrameSize());
    }

    @Test
    public void sendSplitsRequestIntoFramesOfPackage1000() throws Exception {
        host.send(REQUEST);

        // Ten bytes at frameSize 4 go out as frames of 4, 4 and 2 bytes, all in package 1000, the
        // first data package number.
        assertEquals(Arrays.asList("1/1", "1000/1", "1000/2", "1000/3"), trace(terminal));
        // ETX 23 marks a frame with more to follow, and 3 marks the last one.
        int[] etx = {23, 23, 3};
        StringBuilder bodies = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            byte[] f = terminal.sent.get(i);
            assertEquals(etx[i - 1], f[f.length - 1]);
            byte lrc = 0;
            // The XOR of everything up to the ETX, LRC included, is 0 exactly when the LRC
            // matches.
            for (int j = 0; j < f.length - 1; j++) {
                lrc ^= f[j];
            }
            assertEquals("LRC of frame " + i, 0, lrc);
            bodies.append(new String(body(f)));
        }
        assertEquals("0123456789", bodies.toString());
    }

    @Test
    public void recvReassemblesResponseAcksEachFrameAndNumbersNextPackage() throws Exception {
        host.send(REQUEST);
        // Drops the send's frames so the trace holds only what recv wrote.
        terminal.sent.clear();

        assertArrayEquals(REQUEST, host.recv());
        assertEquals(Arrays.asList("0/1 ACK", "0/2 ACK", "0/3 ACK"), trace(terminal));

        host.send(new byte[] {1});
        // Indices 0 to 2 are recv's three ACKs, so index 3 is the one-frame request, numbered one
        // after 1000.
        assertEquals(1001, packNo(terminal.sent.get(3)));
    }

    @Test
    public void reportDuringRecvIsHandledAndAnsweredOrDroppedWithoutHandler() throws Exception {
        // With this set, the terminal sends a report (package 3) after confirming the last request
        // frame, and holds back the response until the report is answered.
        terminal.report = new byte[] {9, 8};
        host.send(REQUEST);

        assertArrayEquals(REQUEST, host.recv());
        assertEquals(1, reports.size());
        assertArrayEquals(new byte[] {9, 8}, reports.get(0));
        // Index 4 is the host's ACK of the report frame; index 5 is its package-3 answer carrying
        // the handler's "ok".
        byte[] answer = terminal.sent.get(5);
        assertEquals(3, packNo(answer));
        assertArrayEquals("ok".getBytes(), body(answer));

        ScriptedTerminal plain = new ScriptedTerminal();
        plain.report = new byte[] {9};
        // Without a handler the trace below shows neither an ACK nor an answer for the report, so
        // this terminal must send the response at once.
        plain.waitForReportAnswer = false;
        EcrProtocolHost noHandler = new EcrProtocolHost(plain, null);
        noHandler.send(REQUEST);
        assertArrayEquals(REQUEST, noHandler.recv());
        assertEquals(Arrays.asList("1/1", "1000/1", "1000/2", "1000/3", "0/1 ACK", "0/2 ACK", "0/3 ACK"),
                trace(plain));

        // This terminal sends the report in the middle of the response, after the host ACKs frame
        // 1, and goes on with frame 2 once the report is answered.
        ScriptedTerminal late = new ScriptedTerminal() {
            int acksOfFrame1;

            @Override
            byte[][] answer(byte[] f) {
                if (packNo(f) == 0 && frameNo(f) == 1) {
                    // Only the first 0/1 ACK, the one for response frame 1, brings the report; the
                    // second is the host's ACK of the report and gets no reply.
                    return ++acksOfFrame1 == 1 ? new byte[][] {frame(3, 1, new byte[] {7}, 3)} : new byte[0][];
                }
                if (packNo(f) == 3) {
                    return new byte[][] {confirm(1, 6), responseFrame(2)};
                }
                return super.answer(f);
            }
        };
        EcrProtocolHost midPackage = new EcrProtocolHost(late, body -> body);
        midPackage.send(REQUEST);
        late.sent.clear();
        assertArrayEquals(REQUEST, midPackage.recv());
        // The ACK of frame 1, the ACK of the report, the report answer, then the remaining ACKs:
        // the report does not break reassembly of the response.
        assertEquals(Arrays.asList("0/1 ACK", "0/1 ACK", "3/1", "0/2 ACK", "0/3 ACK"), trace(late));
    }

    @Test
    public void cancelWritesCancelFrame() throws Exception {
        host.cancel();

        // Cancel frame: package 4, frame 1, no body, LRC 6 (2^1^4^1); no sync goes before it on a
        // fresh host.
        assertArrayEquals(new byte[] {2, 1, 0, 4, 0, 1, 0, 0, 6, 3}, terminal.sent.get(0));
    }

    @Test
    public void confirmErrorsResendFrameOrResyncAndRestartPackage() throws Exception {
        ScriptedTerminal naks = new ScriptedTerminal() {
            boolean naked;

            @Override
            byte[][] answer(byte[] f) {
                if (packNo(f) == 1000 && !naked) {
                    naked = true;
                    // The first data frame is NAKed once (21), and the trace shows the host
                    // resending that same frame before going on.
                    return new byte[][] {confirm(frameNo(f), 21)};
                }
                return super.answer(f);
            }
        };
        new EcrProtocolHost(naks, null).send(REQUEST);
        assertEquals(Arrays.asList("1/1", "1000/1", "1000/1", "1000/2", "1000/3"), trace(naks));

        ScriptedTerminal outOfStep = new ScriptedTerminal() {
            boolean misconfirmed;

            @Override
            byte[][] answer(byte[] f) {
                if (packNo(f) == 1000 && frameNo(f) == 2 && !misconfirmed) {
                    misconfirmed = true;
                    // Frame 2 is confirmed as frame 7, out of step, so the host resyncs and sends
                    // the package again from frame 1 under the same number 1000.
                    return new byte[][] {confirm(7, 6)};
                }
                return super.answer(f);
            }
        };
        EcrProtocolHost resynced = new EcrProtocolHost(outOfStep, null);
        resynced.send(REQUEST);
        assertEquals(Arrays.asList("1/1", "1000/1", "1000/2", "1/1", "1000/1", "1000/2", "1000/3"),
                trace(outOfStep));
        // After the restart the terminal still answers with the whole response.
        assertArrayEquals(REQUEST, resynced.recv());
    }

    @Test
    public void badLrcOnReceiveGetsNakAndStrayPackageEndsRecvAfterResync() throws Exception {
        ScriptedTerminal corrupting = new ScriptedTerminal() {
            boolean corrupted;

            @Override
            byte[][] answer(byte[] f) {
                byte[][] out = super.answer(f);
                // Corrupts the first answer to a package-0 frame, which is response frame 2,
                // because frame 1 came with the confirm of the last request frame.
                if (packNo(f) == 0 && !corrupted) {
                    corrupted = true;
                    // Cloned because this frame is the one kept in the response list; editing it
                    // in place would also spoil the resend after the NAK.
                    out[0] = out[0].clone();
                    // Flipping one bit of the first body byte makes the LRC fail, so the host NAKs
                    // frame 2 and then gets it again.
                    out[0][8] ^= 1;
                }
                return out;
            }
        };
        EcrProtocolHost receiver = new EcrProtocolHost(corrupting, null);
        receiver.send(REQUEST);
        corrupting.sent.clear();

        assertArrayEquals(REQUEST, receiver.recv());
        assertEquals(Arrays.asList("0/1 ACK", "0/2 NAK", "0/2 ACK", "0/3 ACK"), trace(corrupting));

        ScriptedTerminal stray = new ScriptedTerminal() {
            @Override
            byte[][] answer(byte[] f) {
                if (packNo(f) == 1000 && f[f.length - 1] == 3) {
                    // Instead of the response, a frame of package 1005 arrives where 1000 is
                    // expected.
                    return new byte[][] {confirm(frameNo(f), 6), frame(1005, 1, new byte[] {5}, 3)};
                }
                return super.answer(f);
            }
        };
        EcrProtocolHost strayed = new EcrProtocolHost(stray, null);
        strayed.send(REQUEST);
        stray.sent.clear();
        // The host resyncs (the 1/1 in the trace) and then fails recv with -102.
        assertEquals(-102, codeOf(strayed::recv));
        assertEquals(Arrays.asList("1/1"), trace(stray));
    }

    @Test
    public void refusalsOversizeNoLinkAndSilentSync() {
        // 65 is one over the terminal's packSize of 64; the host syncs first to learn that size,
        // then refuses without sending any data.
        assertEquals(-103, codeOf(() -> host.send(new byte[65])));
        assertEquals(Arrays.asList("1/1"), trace(terminal));

        EcrProtocolHost unlinked = new EcrProtocolHost(null, null);
        // With no link, every call fails with -100.
        assertEquals(-100, codeOf(() -> unlinked.send(REQUEST)));
        assertEquals(-100, codeOf(unlinked::recv));
        assertEquals(-100, codeOf(unlinked::cancel));

        ScriptedTerminal silent = new ScriptedTerminal() {
            @Override
            byte[][] answer(byte[] f) {
                return new byte[0][];
            }
        };
        EcrProtocolHost unsynced = new EcrProtocolHost(silent, null);
        assertEquals(-108, codeOf(() -> unsynced.send(REQUEST)));
        // Three sync attempts, then -108, and neither size is set.
        assertEquals(Arrays.asList("1/1", "1/1", "1/1"), trace(silent));
        assertEquals(-1, unsynced.getPackSize());
        assertEquals(-1, unsynced.getFrameSize());
    }

    @Test
    public void brokenLinkEndsSendAtOnce() {
        ScriptedTerminal broken = new ScriptedTerminal() {
            @Override
            public void send(byte[] data) throws EcrProtocolException {
                super.send(data);
                // The frame is recorded before the -110 is thrown, so the trace shows how far the
                // host got.
                if (packNo(data) >= 1000) {
                    throw new EcrProtocolException(-110);
                }
            }
        };
        // The link's -110 surfaces as -101 after the first data frame, with no retry.
        assertEquals(-101, codeOf(() -> new EcrProtocolHost(broken, null).send(REQUEST)));
        assertEquals(Arrays.asList("1/1", "1000/1"), trace(broken));
    }

    @Test
    public void packageNumberRestartsAt1000AfterSixteenBits() throws Exception {
        host.send(new byte[] {1});
        host.recv();
        // packNo is set directly to the last 16-bit value, so the send of {2} uses 65535.
        host.packNo = 65535;
        host.send(new byte[] {2});
        host.recv();
        terminal.sent.clear();

        host.send(new byte[] {3});

        // The number after 65535 is 1000, not 0 or 65536.
        assertEquals(Arrays.asList("1000/1"), trace(terminal));
    }
}
