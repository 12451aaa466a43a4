package com.lanvatia.aiengine.inner;

import org.json.JSONObject;
import org.xiph.speex.AudioFileWriter;
import org.xiph.speex.OggCrc;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Compresses mono wav PCM (8000 or 16000 Hz, 8 or 16 bits) to Ogg Speex. Every Ogg page goes to
 * the callback as its page header and its page body. The methods are meant to be called from one
 * thread, and nothing is sent after audioEncStop or audioEncDelete.
 */
public class AudioEnc {
    private static final String LOG_TAG = "lanvatia_AudioEnc";
    /**
     * Speex encoder quality passed to init.
     */
    private static final int QUALITY = 8;
    /**
     * Speex packets per Ogg page. When ten are waiting, a page is sent before the eleventh is
     * added.
     */
    private static final int FRAMES_PER_PAGE = 10;
    /**
     * Ogg header type flags: 2 is beginning of stream, 4 is end of stream.
     */
    private static final int FLAG_BOS = 2;
    private static final int FLAG_EOS = 4;

    public interface Callback {
        void onData(byte[] body, int bodyLen, byte[] head, int headLen);
    }

    public void audioEncStart(JSONObject audioJson, Callback callback) throws ErrIdException {
        AILog.i(LOG_TAG, "AudioEnc.audioEncStart(): audio = " + audioJson);
        // optInt gives 0 for a missing key, so a missing channel fails here too.
        if (audioJson.optInt("channel") != 1) {
            throw refuse(60005, "param no 'channel' or 'channel' error");
        }
        mSampleBytes = audioJson.optInt("sampleBytes");
        if (mSampleBytes != 1 && mSampleBytes != 2) {
            throw refuse(60006, "param no 'sampleBytes' or 'sampleBytes' error");
        }
        final int sampleRate = audioJson.optInt("sampleRate");
        if (sampleRate != 8000 && sampleRate != 16000) {
            throw refuse(60004, "param no 'sampleRate' or 'sampleRate' error");
        }

        // 8000 Hz uses mode 0 and 16000 Hz uses mode 1.
        final int mode = sampleRate == 8000 ? 0 : 1; // narrowband or wideband
        mEncoder = new SpeexEncoder();
        mEncoder.init(mode, QUALITY, sampleRate, 1);
        // mPcm holds exactly one frame of bytes. For example, a 320-sample wideband frame at 2
        // bytes per sample takes 640 bytes.
        mFrame = new short[mEncoder.getFrameSize()];
        mPcm = new byte[mFrame.length * mSampleBytes];
        // A random serial identifies this logical stream in the pages.
        mSerial = new Random().nextInt();
        mCallback = callback;

        // The Speex header sits alone on the first page, marked beginning of stream, and the
        // comment sits alone on the second. Audio packets start on the third page.
        addPacket(AudioFileWriter.buildSpeexHeader(sampleRate, mode, 1, false, 1));
        sendPage(FLAG_BOS);
        addPacket(AudioFileWriter.buildSpeexComment("Encoded with: " + SpeexEncoder.VERSION));
        sendPage(0);
    }

    public void audioEncFeed(byte[] data, int size) {
        // Does nothing before start or after stop or delete.
        if (mCallback == null) {
            return;
        }
        // Fills the frame buffer and encodes each time it is full; leftover bytes wait for the
        // next call. For example, 1000 bytes fed into a 640-byte frame encode one frame and keep
        // 360 bytes.
        for (int off = 0; off < size; ) {
            final int n = Math.min(size - off, mPcm.length - mPcmLen);
            System.arraycopy(data, off, mPcm, mPcmLen, n);
            mPcmLen += n;
            off += n;
            if (mPcmLen == mPcm.length) {
                encodeFrame();
            }
        }
    }

    /**
     * The last partial frame is padded with silence, and the last page's granule position is the
     * count of samples fed, so the padding is not played.
     */
    public void audioEncStop() {
        AILog.i(LOG_TAG, "AudioEnc.audioEncStop(): invoke");
        if (mCallback == null) {
            return;
        }
        // A frame is encoded only if at least one whole sample is left. A single stray byte of
        // 16-bit audio is dropped.
        if (mPcmLen >= mSampleBytes) {
            encodeFrame();
        }
        sendPage(FLAG_EOS);
        // Clears the state, so any later feed or stop does nothing.
        audioEncDelete();
    }

    public void audioEncDelete() {
        AILog.i(LOG_TAG, "AudioEnc.audioEncDelete(): invoke");
        // A null callback is the not-running mark that feed and stop check.
        mCallback = null;
        mEncoder = null;
        mBody.reset();
        mLacing.reset();
        mPackets = 0;
        mPcmLen = 0;
    }

    /**
     * Encodes the samples in mPcm, zero-padded to a whole frame. The page is sent before a packet
     * is added to a full one, so the stop always has a packet left for its end of stream page.
     */
    private void encodeFrame() {
        final int samples = mPcmLen / mSampleBytes;
        for (int i = 0; i < samples; i++) {
            if (mSampleBytes == 1) {
                // Unsigned 8-bit is centered and scaled to 16-bit: 0 becomes -32768, 128 becomes 0
                // and 255 becomes 32512.
                mFrame[i] = (short) (((mPcm[i] & 0xff) - 128) << 8);
            } else {
                // Little-endian, and the high byte carries the sign: bytes 0x34 0x12 give 0x1234.
                mFrame[i] = (short) ((mPcm[2 * i] & 0xff) | (mPcm[2 * i + 1] << 8));
            }
        }
        // Pads the rest of a partial frame with silence.
        Arrays.fill(mFrame, samples, mFrame.length, (short) 0);
        mPcmLen = 0;

        if (mPackets == FRAMES_PER_PAGE) {
            sendPage(0);
        }
        mEncoder.processData(mFrame, 0, mFrame.length);
        final byte[] packet = new byte[mEncoder.getProcessedDataByteSize()];
        mEncoder.getProcessedData(packet, 0);
        addPacket(packet);
        // Counts only the samples that were fed, not the padding.
        mGranule += samples;
    }

    private void addPacket(byte[] packet) {
        mBody.write(packet, 0, packet.length);
        // Ogg lacing splits a packet length into 255s ending with a value below 255. A length of
        // 300 gives 255, 45; a length of 510 gives 255, 255, 0.
        for (int n = packet.length; ; n -= 255) {
            mLacing.write(Math.min(n, 255));
            if (n < 255) {
                break;
            }
        }
        mPackets++;
    }

    private void sendPage(int flags) {
        // A page takes every waiting packet and starts the next one empty.
        final byte[] body = mBody.toByteArray();
        final byte[] lacing = mLacing.toByteArray();
        mBody.reset();
        mLacing.reset();
        mPackets = 0;

        // Page sequence numbers run up from 0, one per page.
        final byte[] head = AudioFileWriter.buildOggPageHeader(flags, mGranule, mSerial, mPageSeq++,
                lacing.length, lacing);
        // The checksum covers the header and then the body, and is stored at byte 22, where an Ogg
        // page keeps its CRC.
        int crc = OggCrc.checksum(0, head, 0, head.length);
        crc = OggCrc.checksum(crc, body, 0, body.length);
        AudioFileWriter.writeInt(head, 22, crc);
        // The body comes first and the header second.
        mCallback.onData(body, body.length, head, head.length);
    }

    private static ErrIdException refuse(int errId, String error) {
        AILog.e(LOG_TAG, "AudioEnc.audioEncStart(): errId = " + errId + ", " + error);
        return ErrIdException.e(errId, error);
    }

    private Callback mCallback = null;
    private SpeexEncoder mEncoder = null;
    private int mSampleBytes;
    private short[] mFrame;
    private byte[] mPcm;
    private int mPcmLen = 0;

    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mLacing = new ByteArrayOutputStream();
    private int mPackets = 0;
    private int mSerial;
    private int mPageSeq = 0;
    private long mGranule = 0;
}
