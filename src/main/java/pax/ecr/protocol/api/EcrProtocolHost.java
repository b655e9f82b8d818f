/*
 * Runs the host side of a framed protocol over an IProtoComm link. It splits a request into
 * frames, waits for an ACK or NAK after each one, and joins multi-frame answers back into one
 * array. Each frame holds STX, a kind byte, a 2-byte package number, a 2-byte frame number, a
 * 2-byte length, the data, an XOR LRC and an ETX that says whether more frames follow. Package
 * numbers below 1000 mark control frames (0 confirm, 1 sync, 2 out of step, 3 report, 4 cancel),
 * and data packages count up from 1000. A sync exchange fetches the peer's package and frame size
 * limits before the first send and is redone whenever numbering falls out of step. send and recv
 * share the package and frame counters and are synchronized on the instance.
 */
package pax.ecr.protocol.api;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

public class EcrProtocolHost {
    /**
     * Second byte of every frame; recvFrame rejects a received head whose second byte differs,
     * with -106.
     */
    private byte frame_kind = 1;
    /**
     * First byte of every frame; a received head that does not start with it is a format error
     * (-106), and the link is cleared.
     */
    private byte STX = 2;
    /**
     * 23 marks that more frames of the package follow and 3 marks the last one.
     */
    private byte ETX_NEXT = 23;
    private byte ETX_END = 3;
    /**
     * ACK and NAK are the only bodies recvConfirm accepts in a one-byte confirm frame of package
     * 0; recvDataFrame answers good data frames with ACK and damaged ones with NAK.
     */
    private byte ACK = 6;
    private byte NAK = 21;

    /**
     * Result of one recvDataFrame call. recvPack reuses one instance across a whole package, so
     * hasMore keeps the value set from the last frame's ETX.
     */
    private class FrameData{
        private byte[] data;
        private boolean hasMore;
    }

    /**
     * Filled by recvFrame: head is the 8 fixed bytes, body is the data of the length given in the
     * head, and tail is the LRC byte followed by the ETX.
     */
    private class RawFrame{
        private byte[] head;
        private byte[] body;
        private byte[] tail;
    }

    /**
     * Limits taken from the peer's sync response: packSize caps a whole send and frameSize caps
     * the data of one frame. -1 means no valid sync yet, which makes sendPack sync first; a failed
     * sync sets both back to -1.
     */
    int packSize = -1;
    int frameSize = -1;

    /**
     * packNo is the data package number put in sent frames and expected in received ones; a sync
     * sets it to 1000 and only recvPack advances it. frameNo counts frames inside the current
     * package from 1, and sendFrame and recvDataFrame read it, so the order of updates in sendPack
     * and recvPack matters.
     */
    int packNo = 1000;
    int frameNo = 0;

    private IProtoComm comm = null;
    private IReport report = null;

    /**
     * Connection state is not checked here. Each public path checks comm before using it, and a
     * null comm makes it fail with -100.
     */
    public EcrProtocolHost(IProtoComm comm, IReport report) {
        this.comm = comm;
        this.report = report;

        this.reset();
    }

    /**
     * Returns the host to its pre-sync state; with the sizes unknown, the first send triggers a
     * sync.
     */
    private void reset() {
        packSize = -1;
        frameSize = -1;

        packNo = 1000;
        frameNo = 0;
    }

    private boolean isCommConnected(){
        if (this.comm == null) return false;
        return this.comm.isConnected();
    }

    /**
     * XOR of len bytes starting at offset. For the sync head 02 01 00 01 00 01 00 00 it yields
     * 0x03. A sequence XORed with its own LRC gives 0, which is what recvFrame tests for.
     */
    private byte lrc(byte[] data, int offset, int len) {
        byte lrcData = 0;
        for (int index = 0; index < len; index++) {
            lrcData = (byte) (lrcData ^ data[(index + offset)]);
        }

        return lrcData;
    }

    /**
     * Called after a format or LRC error, and does nothing if the link is down. Its log calls this
     * clearing incoming garbage bytes; the 500 ms wait comes before comm.reset(), so the rest of a
     * bad frame can arrive first.
     */
    private void clearIncoming() {
        if (isCommConnected()) {
            Debug.d("EcrProtocolHost","clearFlush clearing incoming garbage bytes");
            SystemClock.sleep(500);
            comm.reset();
        }
    }

    /** 向被检设备发送握手帧 */
    private void sendSyn() throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","sendSynFrame isConnect false");
            throw new EcrProtocolException(-100);
        }
        Debug.i("EcrProtocolHost","sendSynFrame req");

        // Sync request: package 1, frame 1, no data, LRC over the first 8 bytes (0x03 for these
        // values), ETX_END; 10 bytes in all.
        byte[] synData = new byte[10];

        synData[0] = STX;
        synData[1] = frame_kind;
        /*包序号 2 字节*/
        synData[2] = (byte) 0x00;
        synData[3] = (byte) 0x01;
        /*帧序号 2 字节*/
        synData[4] = (byte) 0x00;
        synData[5] = (byte) 0x01;
        /*数据长度 2 字节*/
        synData[6] = (byte) 0x00;
        synData[7] = (byte) 0x00;
        /*校验和 1 字节*/
        synData[8] = lrc(synData, 0, 8);
        /*结束符 1 字节*/
        synData[9] = ETX_END;

        Debug.d("EcrProtocolHost","sendSynFrame synData = " + ByteUtils.toHex(synData));
        // The link is reset before the sync request goes out, so recvSynResp reads the response
        // from a fresh state.
        comm.reset();
        comm.send(synData);

        // sendPack and recvPack both restart frameNo at 0 before counting, so the 1 set here does
        // not carry into a package. recvSynResp sets packNo to 1000 again on success.
        packNo = 1000;
        frameNo = 1;
        return;
    }

    /** 接收一帧数据 */
    private void recvFrame(RawFrame rawFrame) throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","recvFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        Debug.w("EcrProtocolHost","recvFrame");
        /*接收请求头: STX + FRAME_KIND + 2B包序号 + 2B帧序号 + 2B 后续数据长度*/
        rawFrame.head = comm.recv(8);
        if (rawFrame.head == null || rawFrame.head.length != 8) {
            Debug.e("EcrProtocolHost","recvFrame  receive head fail");
            throw new EcrProtocolException(-104);
        }
        Debug.d("EcrProtocolHost","recvFrame head = " + ByteUtils.toHex(rawFrame.head));

        if ((rawFrame.head[0] != STX) || (rawFrame.head[1] != frame_kind)) {
            Debug.e("EcrProtocolHost","recvFrame receive head fail, first byte is not stx");
            clearIncoming();
            throw new EcrProtocolException(-106);
        }

        // The head's LRC is folded in first, then the body's, then the sender's LRC byte from the
        // tail. An intact frame XORs to 0 over everything but the ETX byte, so the check below only
        // has to test for zero.
        byte rxedLrc = lrc(rawFrame.head, 0, 8);
        // Data length comes from head bytes 6 and 7. The body read below asks comm for exactly
        // this many bytes and treats any other count as a failed read.
        int recvDataLen = ByteUtils.readShort(rawFrame.head, 6);
        Debug.d("EcrProtocolHost","recvFrame head dataLen = " + recvDataLen);

        /*接收数据*/
        rawFrame.body = comm.recv(recvDataLen);
        if(rawFrame.body == null || rawFrame.body.length != recvDataLen){
            Debug.e("EcrProtocolHost","recvFrame receive data fail");
            throw new EcrProtocolException(-104);
        }

        Debug.d("EcrProtocolHost","recvFrame recv data = " + ByteUtils.toHex(rawFrame.body));

        rxedLrc = (byte) (lrc(rawFrame.body, 0, recvDataLen) ^ rxedLrc);

        /*接收校验和 1 字节, ETX 1 字节:MSG_ETX_NEXT或 MSG_ETX_END*/
        rawFrame.tail = comm.recv(2);
        if(rawFrame.tail == null || rawFrame.tail.length != 2){
            Debug.e("EcrProtocolHost","recvFrame receive tail fail");
            throw new EcrProtocolException(-104);
        }

        Debug.d("EcrProtocolHost","recvFrame recv tail = " + ByteUtils.toHex(rawFrame.tail));

        // ETX is checked before the LRC, so a frame with a bad end byte is reported as -106 even
        // if its checksum also fails.
        if (rawFrame.tail[1] != ETX_END && (rawFrame.tail[1] != ETX_NEXT)) {
            Debug.e("EcrProtocolHost","recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
            clearIncoming();
            throw new EcrProtocolException(-106);
        }

        rxedLrc = (byte) (rawFrame.tail[0] ^ rxedLrc);

        // Example: a sync frame 02 01 00 01 00 01 00 00 with LRC 03. The head XOR is 03, the empty
        // body adds nothing, and XOR with the tail's 03 gives 0, so the frame passes.
        if(rxedLrc != 0){
            Debug.e("EcrProtocolHost","recvFrame check lrc failed lrc = " + rxedLrc);
            clearIncoming();
            throw new EcrProtocolException(-105);
        }

        Debug.d("EcrProtocolHost","recvFrame end ");
        return;
    }

    /** 发送一帧数据，确认或否认 */
    private void sendConfirmFrame(int confirmFrameNo, byte recConfirmResult) throws EcrProtocolException {
        if(!isCommConnected()){
            Debug.w("EcrProtocolHost","sendConfirmFrame isConnect false");
            throw new EcrProtocolException(-100);
        }
        Debug.i("EcrProtocolHost","sendConfirmFrame frameNo = " + confirmFrameNo + ", confirmCode = " +  recConfirmResult);

        // Confirm frame: package 0, the frame number being answered (low 16 bits only), a 1-byte
        // body holding ACK or NAK, LRC over the first 9 bytes, then ETX_END; 11 bytes in all.
        // Nothing waits for a reply to it.
        byte[] sendData = new byte[11];

        sendData[0] = STX;
        sendData[1] = frame_kind;
        sendData[2] = (byte) 0x00;
        sendData[3] = (byte) 0x00;
        sendData[4] = (byte)(confirmFrameNo >> 8);
        sendData[5] = (byte)(confirmFrameNo >> 0);
        sendData[6] = 0;
        sendData[7] = 1;
        sendData[8] = recConfirmResult;
        sendData[9] = lrc(sendData, 0, 9);
        sendData[10] = ETX_END;

        Debug.d("EcrProtocolHost","sendConfirmFrame sendData = " + ByteUtils.toHex(sendData));
        comm.send(sendData);
        Debug.w("EcrProtocolHost","sendConfirmFrame finished");
        return;
    }

    /** 接收对端的握手响应报文 */
    private void recvSynResp() throws EcrProtocolException {
        // The response must be a package-1 frame with an 8-byte body, read as packSize from its
        // first 4 bytes and frameSize from the next 4; the peer's frame number is only logged.
        // Receive errors from recvFrame go up to synWithSlave, which retries.
        Debug.i("EcrProtocolHost","recvSynResp try to recv sync response");
        long synRspTimeout = 500;
        RawFrame rxedRawFrame = new RawFrame();
        long recvSynRspTimeout = System.currentTimeMillis() + synRspTimeout;
        Debug.w("EcrProtocolHost","recvSynResp recvSynRspTimeout:" + recvSynRspTimeout);

        if (System.currentTimeMillis() <= recvSynRspTimeout) {
            recvFrame(rxedRawFrame);
            if (rxedRawFrame.body.length != 8) {
                Debug.e("EcrProtocolHost","recvSynResp sync resp's data must be 8 bytes");
                throw new EcrProtocolException(-108);
            }
            int peerPackNo = ByteUtils.readShort(rxedRawFrame.head, 2);
            int peerFrameNo = ByteUtils.readShort(rxedRawFrame.head, 4);

            Debug.d("EcrProtocolHost","recvSynResp peerPackNo = " + peerPackNo);
            Debug.d("EcrProtocolHost","recvSynResp peerFrameNo = " + peerFrameNo);

            if (peerPackNo != 1) {
                Debug.e("EcrProtocolHost","recvSynResp frame is not sync Frame");
                throw new EcrProtocolException(-108);
            }

            Debug.d("EcrProtocolHost","recvSynResp recv sync resp success ");

            packSize = ByteUtils.readInt(rxedRawFrame.body,0);
            frameSize = ByteUtils.readInt(rxedRawFrame.body,4);
            // A successful sync restarts data package numbering at 1000.
            packNo = 1000;

            Debug.d("EcrProtocolHost","recvSynResp packSize = " + packSize);
            Debug.d("EcrProtocolHost","recvSynResp frameSize = " + frameSize);
            return;
        }
    }

    /** 与对端通信进行握手 */
    private void synWithSlave() throws EcrProtocolException{
        int times = 0;
        if(!isCommConnected()){
            Debug.w("EcrProtocolHost","synWithSlave isConnect false");
            throw new EcrProtocolException(-100);
        }
        Debug.i("EcrProtocolHost","synWithSlave try to do sync");


        // Up to three send-and-wait rounds. Any EcrProtocolException, including -100 from a
        // dropped link, just starts the next round. After three failures the sizes are cleared so
        // the next sendPack syncs again, and -108 is thrown, which sendFrame and sendReportResp
        // turn into -101.
        while (times++ < 3) {
            try {
                sendSyn();
                recvSynResp();
                return;
            } catch (EcrProtocolException e) {
                Debug.e("EcrProtocolHost","EcrProtocolException: " + e.getMessage() + "continue do sync...");
            }
            Debug.e("EcrProtocolHost","the " + times + " time to sync");
        }
        Debug.w("EcrProtocolHost","synWithSlave try to do sync");
        packSize = -1;
        frameSize = -1;
        throw new EcrProtocolException(-108);
    }

    /** 等待对端确认指令的报文 */
    private byte recvConfirm(int frameNo) throws EcrProtocolException {
        // Reads up to three frames, looking for the confirm of frameNo. A matching package-0 frame
        // returns its ACK or NAK. 0 means a resync is needed: a package-0 frame with another frame
        // number, or package 2. -1 means three frames passed without either. Data frames, other
        // control packages and confirm frames with a bad body are skipped, each using one read;
        // receive errors are thrown.
        int times = 0;
        boolean syncState = false;
        RawFrame rawFrame = new RawFrame();
        int peerFrameNo, peerPackNo;

        Debug.w("EcrProtocolHost","recvConfirm confirm frame:" +frameNo);

        while (times++ < 3) {
            recvFrame(rawFrame);
            peerPackNo = ByteUtils.readShort(rawFrame.head, 2);
            peerFrameNo = ByteUtils.readShort(rawFrame.head, 4);

            Debug.d("EcrProtocolHost","recvConfirm peerPackNo = " + peerPackNo + ",peerFrameNo:" + peerFrameNo);

            /*判断是否为确认帧*/
            if (peerPackNo >= 1000) {
                Debug.w("EcrProtocolHost","recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
                continue;
            }

            if (peerPackNo == 0) {
                /* 帧序号匹配成功 */
                if (frameNo == peerFrameNo) {
                    /* 数据域非0x06或0x15 */
                    if (rawFrame.body.length != 1
                            || (rawFrame.body[0] != ACK && rawFrame.body[0] != NAK)) {
                        Debug.w("EcrProtocolHost","recvConfirm frame data invalid, data is not 0x06 or 0x15");
                        continue;
                    }

                    return rawFrame.body[0];
                } else {
                    Debug.w("EcrProtocolHost","recvConfirm frame number dose not match, do sync");
                    syncState = true;
                }
            }else if(peerPackNo == 2) {
                Debug.w("EcrProtocolHost","recvConfirm recv out step frame, do sync");
                syncState = true;
            }
            else {
                Debug.w("EcrProtocolHost","recvConfirm frame number dose not match, peerPackNo:" + peerPackNo +", continue..");
                continue;
            }
            break;
        }

        // The caller treats 0 and -1 differently: sendFrame resyncs and restarts the package on 0,
        // while -1 only counts as a failed send attempt.
        if (syncState) {
            return 0;
        }
        Debug.w("EcrProtocolHost","recvConfirm recv confirme frame fail, return -1");
        return -1;
    }

    /** 发送一帧数据 */
    private int sendFrame(byte[] sendData,boolean lastFrameFlag) throws EcrProtocolException{
        int times = 0;

        if(!isCommConnected()){
            Debug.w("EcrProtocolHost","sendFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        Debug.d("EcrProtocolHost","sendFrame try to send package " + packNo + " frame " + frameNo);

        // The frame is the data plus 10 bytes: 8 of head, then LRC and ETX. Package number, frame
        // number and length are written high byte first, from the low 16 bits of each value.
        byte[] frame = new byte[sendData.length + 10];

        /* STX */
        frame[0] = STX;
        /* FRAME_KIND */
        frame[1] = frame_kind;
        /* PACKAGE NO*/
        frame[2] = (byte) (packNo >> 8);
        frame[3] = (byte) (packNo);
        /* FRAME NO*/
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) (frameNo >> 0);
        /* LENGTH*/
        frame[6] = (byte) (sendData.length >> 8);
        frame[7] = (byte) (sendData.length);

        System.arraycopy(sendData, 0, frame, 8, sendData.length);
        /* LRC*/
        frame[(frame.length - 2)] = lrc(frame, 0, frame.length - 2);

        /* ETX*/
        if (lastFrameFlag) {
            frame[(frame.length - 1)] = ETX_END;
        } else {
            frame[(frame.length - 1)] = ETX_NEXT;
        }

        Debug.d("EcrProtocolHost","sendFrame current frame data: " + ByteUtils.toHex(frame));

        // Up to three sends of the same frame. ACK returns 0, and NAK uses up an attempt and
        // resends. A 0 from recvConfirm resyncs and returns 1 so sendPack restarts the whole
        // package; -1 falls through to the next attempt.
        while (times++ < 3) {
            try {
                comm.reset();
                if(times >1) {
                    Debug.d("EcrProtocolHost", "sendFrame re-sending data... " + "countdown:" + (times + 1));
                }else{
                    Debug.d("EcrProtocolHost", "sendFrame sending data...");
                }
                comm.send(frame);

                Debug.d("EcrProtocolHost","sendFrame waiting for resp ACK/NAK...");
                byte confirmResult = recvConfirm(frameNo);
                if (confirmResult == ACK) {
                    Debug.d("EcrProtocolHost","sendFrame has recved ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                    return 0;
                } else {
                    if (confirmResult == NAK) {
                        Debug.d("EcrProtocolHost","sendFrame recved NAK, resend frame:" + frameNo + ", continue..." );
                        continue;
                    } else if (confirmResult == 0) {
                        Debug.w("EcrProtocolHost","sendFrame recved NAK, need sync:" + frameNo + ", continue..." );
                        synWithSlave();
                        return 1;
                    }
                }

            } catch (EcrProtocolException e) {
                // -110 and -108 end the frame at once as -101; the -108 can also come from the
                // synWithSlave call above. Every other exception, such as a timeout or a bad
                // frame, is logged and the frame is sent again.
                if(e.getExceptionCode() == -110){
                    throw new EcrProtocolException(-101);
                }
                if(e.getExceptionCode() == -108){
                    throw new EcrProtocolException(-101);
                }

                Debug.e("EcrProtocolHost","sendFrame EcrProtocolException: " + e.getLocalizedMessage());
                Debug.e("EcrProtocolHost","sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
            }
        }

        Debug.e("EcrProtocolHost","sendFrame retry recv frame fail");
        // Three attempts without an ACK or a resync give -102.
        throw new EcrProtocolException(-102);

    }

    /** 发送多帧数据 */
    private void sendPack(byte[] sendData) throws EcrProtocolException {

        if(!isCommConnected()){
            Debug.w("EcrProtocolHost","sendPack isConnect false");
            throw new EcrProtocolException(-100);
        }

        int offset = 0;
        int sendBytes = sendData.length;
        byte[] sendFrameData;
        boolean lastFrame = false;

        Debug.i("EcrProtocolHost","begin sendPack  this.packSize=" + packSize + ", this.packNo=" + packNo + ", this.frameSize=" + frameSize);

        // Syncs first when no valid sizes are known, as on the first send or after a failed sync;
        // a failure here reaches the caller as -108.
        if ((packSize <= 0) || (frameSize <= 0)) {
            synWithSlave();
        }

        Debug.i("EcrProtocolHost","begin sendPack  sendData.length=" + sendData.length);

        // This check runs after any sync, so a request longer than the peer's limit fails with
        // -103 before any frame goes out.
        if (sendData.length > packSize) {
            throw new EcrProtocolException(-103);
        }

        // Frame numbers start at 1, because each loop pass increments frameNo before building its
        // frame.
        frameNo = 0;

        Debug.d("EcrProtocolHost","sendPack begin send data");

        // Ceiling division, used only for the log: 250 bytes with frameSize 100 gives 3.
        int frameCount = (sendBytes + frameSize - 1) / frameSize;       //剩余的数量也算一帧

        Debug.d("EcrProtocolHost","sendPack this package include : " + frameCount + " frame");
        int retCode = -1;

        // An empty request never enters the loop, so no frame is sent.
        while (offset < sendBytes) {
            frameNo++;

            // The strict < marks a remainder that exactly fills a frame as last. 250 bytes at
            // frameSize 100 give frames of 100, 100 and 50 (last); 200 bytes give 100 and 100
            // (last), with no trailing empty frame.
            if ((offset + frameSize) < sendBytes) {
                sendFrameData = new byte[frameSize];
                System.arraycopy(sendData, offset, sendFrameData, 0, frameSize);
                lastFrame = false;
                offset += frameSize;
            } else {
                Debug.d("EcrProtocolHost","sendPack last remain bytes = " + (sendBytes - offset));
                sendFrameData = new byte[sendBytes - offset];
                System.arraycopy(sendData, offset, sendFrameData, 0, sendBytes - offset);
                offset += (sendBytes - offset);
                lastFrame = true;
            }

            // A send does not change packNo; only recvPack moves it on.
            retCode = sendFrame(sendFrameData, lastFrame);

            if (retCode == 0) {
                if(lastFrame){
                    Debug.d("EcrProtocolHost","sendPack send package: " + packNo + " success");
                    break;
                }
            } else if (retCode == 1) {
                Debug.i("EcrProtocolHost","sendPack try resend whole package");
                offset = 0;
                frameNo = 0;
                continue;
            }
        }
    }

    /** 发送对端上报报文的应答 */
    private void sendReportResp(byte[] sendData) throws EcrProtocolException {
        int times = 0;

        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost", "sendReportRespFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        Debug.i("EcrProtocolHost", "sendReportRespFrame try to send package " + packNo + " frame " + frameNo);

        // Sends the reply to a peer report as one package-3 frame 1 ending in ETX_END, with no
        // split by frameSize. Each of up to three rounds keeps resending and waiting until 500 ms
        // from the round's start have passed. So NAK, a -1 from recvConfirm or a recoverable
        // exception leads to another send within the round. ACK returns, and 0 resyncs and returns
        // without resending.
        byte[] frame = new byte[sendData.length + 10];

        /* STX */
        frame[0] = STX;
        /* FRAME_KIND */
        frame[1] = frame_kind;
        /* PACKAGE NO*/
        frame[2] = (byte) (0);
        frame[3] = (byte) (3);
        /* FRAME NO*/
        frame[4] = (byte) (0);
        frame[5] = (byte) (1);
        /* LENGTH*/
        frame[6] = (byte) (sendData.length >> 8);
        frame[7] = (byte) (sendData.length);

        System.arraycopy(sendData, 0, frame, 8, sendData.length);
        /* LRC*/
        frame[(frame.length - 2)] = lrc(frame, 0, frame.length - 2);

        /* ETX*/
        frame[(frame.length - 1)] = ETX_END;


        while (times++ < 3) {
            long recvConfirmTimeout = 500;
            recvConfirmTimeout += System.currentTimeMillis();
            while (System.currentTimeMillis() <= recvConfirmTimeout) {
                try {

                    comm.send(frame);

                    Debug.d("EcrProtocolHost", "sendReportRespFrame waiting for resp ACK/NAK...");
                    // The answer goes out as frame 1, so the peer confirms frame 1.
                    byte confirmResult = recvConfirm(1);
                    if (confirmResult == ACK) {
                        Debug.d("EcrProtocolHost", "sendReportRespFrame has received ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                        return;
                    } else {
                        if (confirmResult == NAK) {
                            Debug.d("EcrProtocolHost", "sendReportRespFrame received NAK, resend frame:" + frameNo + ", continue...");
                        } else if (confirmResult == 0) {
                            synWithSlave();
                            return ;
                        }
                    }

                } catch (EcrProtocolException e) {

                    // As in sendFrame, -110 and -108 end the reply at once as -101; other errors
                    // are logged and the reply is sent again while time remains in the round.
                    if (e.getExceptionCode() == -110) {
                        throw new EcrProtocolException(-101);
                    }
                    if (e.getExceptionCode() == -108) {
                        throw new EcrProtocolException(-101);
                    }

                    Debug.e("EcrProtocolHost", "sendReportRespFrame EcrProtocolException: " + e.getLocalizedMessage());
                    Debug.e("EcrProtocolHost", "sendReportRespFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
                }
                Debug.i("EcrProtocolHost", "loop recv ack after send report rsp");
            }
        }

        Debug.e("EcrProtocolHost", "sendReportRespFrame retry recv frame fail");
        // Three rounds without an ACK or a resync give -102.
        throw new EcrProtocolException(-102);
    }

    /** 接收一帧数据 */
    private void recvDataFrame(FrameData rxedFrameData) throws EcrProtocolException {
        // Receives the frame expected at packNo and frameNo, with up to three tries. Reports from
        // the peer, out-of-step frames and other control frames are handled or dropped before any
        // numbering check.
        int times = 0;
        int peerFrameNo = 0;
        int peerPackNo = 0;
        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","recvDataFram isConnect false");
            throw new EcrProtocolException(-100);
        }

        Debug.i("EcrProtocolHost","recvDataFrame try to recv package: " + packNo + " frame: " + frameNo);

        RawFrame rawFrame = new RawFrame();

        while (times++ < 3) {
            try {
                recvFrame(rawFrame);
                /* PackageNo*/
                peerPackNo = ByteUtils.readShort(rawFrame.head, 2);
                peerFrameNo = ByteUtils.readShort(rawFrame.head, 4);

                Debug.d("EcrProtocolHost","recvDataFrame peerPackNo = " + peerPackNo);
                Debug.d("EcrProtocolHost","recvDataFrame peerFrameNo = " + peerFrameNo);
                Debug.d("EcrProtocolHost","recvDataFrame this.packNo = " + packNo);
                Debug.d("EcrProtocolHost","recvDataFrame this.frameNo = " + frameNo);

                /** 上报报文 */
                if (report != null) {
                    // A report from the peer is ACKed as frame 1 and answered inline. times--
                    // keeps it from using a retry. With report null, package 3 falls through to
                    // the control-frame discard below.
                    if (peerPackNo == 3) {
                        Debug.d("EcrProtocolHost","recvDataFrame has received reported frame");
                        sendConfirmFrame(1, ACK);
                        sendReportResp(report.handleReport(rawFrame.body));
                        times--;
                        continue;
                    }
                }

                // The out-of-step frame itself is discarded after the resync by the check below.
                if(peerPackNo == 2){
                    Debug.d("EcrProtocolHost","recvDataFrame, received out step frame, request to sync...");
                    synWithSlave();
                }

                /** 以上条件不满足，说明不是对端上报报文，需要等待数据报文
                 * 需要丢弃对端发送的其他报文*/
                if(peerPackNo < 1000){
                    Debug.d("EcrProtocolHost","recvDataFrame, received control frame, discard, continue recv data frame");
                    continue;
                }

                /* 帧号，包号不对，则说明错位了 */
                if ((peerPackNo != packNo) || ((peerFrameNo != frameNo) && (peerFrameNo != (frameNo - 1)))) {
                    Debug.d("EcrProtocolHost","recvDataFrame outof step, request do sync, then terminate recv");
                    synWithSlave();
                    throw new EcrProtocolException(-102);
                }

                /* 发过来的是上一帧数据，则丢弃，并发送确认帧，继续接收 */
                if (peerFrameNo == (frameNo - 1)) {
                    Debug.d("EcrProtocolHost","recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
                    sendConfirmFrame(frameNo, ACK);
                    continue;
                }

                Debug.d("EcrProtocolHost","recvDataFrame recv package: " + packNo + " frame: " + frameNo + " success");
                /* 正常帧, 发送ACK确认，并返回数据 */
                sendConfirmFrame(frameNo, ACK);
                rxedFrameData.data = rawFrame.body;

                /* 还有后续帧 */
                if ((rawFrame.tail[1] == ETX_NEXT)) {
                    Debug.w("EcrProtocolHost","recvDataFrame has next frame, continue to recv next frame");
                    rxedFrameData.hasMore = true;
                }
                /* 最后一帧 */
                else if (rawFrame.tail[1] == ETX_END) {
                    Debug.w("EcrProtocolHost","recvDataFrame last frame");
                    rxedFrameData.hasMore = false;
                }
                return;

            } catch (EcrProtocolException e) {
                Debug.e("EcrProtocolHost","recvDataFrame, e:" + e);
                // Only format and checksum errors (-106, -105) are answered with NAK for frameNo
                // and retried. A short read (-104), a lost link, a failed sync, or the -102 from
                // the numbering check above is thrown on.
                if ((e.getExceptionCode() == -105) ||
                        (e.getExceptionCode() == -106)) {
                    Debug.e("EcrProtocolHost","recvDataFrame LRC error, send NAK, continue recv...");
                    sendConfirmFrame(frameNo, NAK);
                } else {
                    Debug.e("EcrProtocolHost","recvDataFrame EcrProtocolException: " + e.getMessage());
                    throw e;
                }
            }
        }

        // Three tries spent on NAKs, control frames or repeats give -102.
        Debug.e("EcrProtocolHost","recvDataFrame retry recv frame fail");
        throw new EcrProtocolException(-102);
    }

    /**接收多帧数据*/
    private byte[] recvPack() throws EcrProtocolException {
        FrameData rxedData = new FrameData();
        // hasMore starts true so the loop runs at least once; each recvDataFrame call then sets it
        // from the frame's ETX.
        rxedData.hasMore = true;

        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","recvPack isConnect false");
            throw new EcrProtocolException(-100);
        }

        Debug.i("EcrProtocolHost","recvPack begin to recv data");

        // frameNo is incremented before each frame is requested, so the first expected frame is 1.
        frameNo = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (rxedData.hasMore) {
            frameNo++;
            recvDataFrame(rxedData);

            try {
                baos.write(rxedData.data);		//temporarily save buffer
            } catch (IOException e) {
                Debug.e("EcrProtocolHost","recvPack IOException\uff1a" + e);
            }
        }
        // packNo advances only after a complete package is received. The header carries 16 bits,
        // so after 65535 the number restarts at 1000.
        packNo++;
        if (packNo > 0xFFFF) {
            Debug.e("EcrProtocolHost","recvPack reset currentPageNum");
            packNo = 1000;
        }

        // An exception from recvDataFrame leaves this method before this point, so packNo stays
        // unchanged and the frames collected so far are dropped.
        byte[] snapPackage = baos.toByteArray();

        Debug.d("EcrProtocolHost","recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
        Debug.d("EcrProtocolHost","recvPack total len: " + snapPackage.length);
        Debug.d("EcrProtocolHost","recvPack received data : " + ByteUtils.toHex(snapPackage));
        Debug.d("EcrProtocolHost","+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        return snapPackage;
    }

    /**发送取消的帧*/
    private void sendCancelFrame() throws EcrProtocolException {
        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","sendCancelFrame isConnect false");
            throw new EcrProtocolException(-100);
        }
        Debug.d("EcrProtocolHost","sendCancelFrame req");

        // Cancel frame: package 4, frame 1, no data, LRC over 8 bytes, ETX_END. No confirm is
        // awaited, and unlike sendSyn the link is not reset first.
        byte[] cancelData = new byte[10];

        cancelData[0] = STX;
        cancelData[1] = frame_kind;
        /*包序号 2 字节*/
        cancelData[2] = (byte) 0x00;
        cancelData[3] = (byte) 0x04;
        /*帧序号 2 字节*/
        cancelData[4] = (byte) 0x00;
        cancelData[5] = (byte) 0x01;
        /*数据长度 2 字节*/
        cancelData[6] = (byte) 0x00;
        cancelData[7] = (byte) 0x00;
        /*校验和 1 字节*/
        cancelData[8] = lrc(cancelData, 0, 8);
        /*结束符 1 字节*/
        cancelData[9] = ETX_END;

        Debug.d("EcrProtocolHost","sendCancelFrame cancelData = " + ByteUtils.toHex(cancelData));
        comm.send(cancelData);
        return;
    }

    /**发送取消指令*/
    private void sendCancelPack() throws EcrProtocolException {

        int times = 0;
        if (!isCommConnected()) {
            Debug.w("EcrProtocolHost","sendCancelPack isConnect false");
            throw new EcrProtocolException(-100);
        }
        Debug.i("EcrProtocolHost","start sendCancelPack");


        // Retries only when sendCancelFrame throws an EcrProtocolException. No reply is read, so a
        // frame that was sent counts as success; three failures give -108.
        while (times++ < 3) {
            try {
                sendCancelFrame();
                Debug.w("EcrProtocolHost","sendCancelPack send cancel frame,success");
                return;
            } catch (EcrProtocolException e) {
                Debug.e("EcrProtocolHost","sendCancelPack EcrProtocolException: " + e.getMessage() + "continue do cancel...");
            }
            Debug.e("EcrProtocolHost","the " + times + " times to cancel");
        }
        Debug.w("EcrProtocolHost","sendCancelPack try to do  cancel,failed");
        throw new EcrProtocolException(-108);
    }

    /**
     * send and recv are synchronized on this host, so two threads calling them do not interleave
     * their use of packNo, frameNo and the sizes.
     */
    public synchronized void send(byte[] req) throws EcrProtocolException {
        sendPack(req);
    }

    public synchronized byte[] recv() throws EcrProtocolException{
        return recvPack();
    }

    /**
     * cancel takes no lock, so it does not wait behind a send or recv running on another thread.
     */
    public void cancel() throws EcrProtocolException {
        sendCancelPack();
    }

    /**
     * -1 until a sync succeeds, and -1 again after a sync fails.
     */
    public int getPackSize(){
        return this.packSize;
    }

    public int getFrameSize(){
        return this.frameSize;
    }
}
