/*
 * Encodes PCM with AudioEnc and checks the Ogg pages it emits through its callback. Each page
 * arrives as separate head and body arrays that are joined and stored in order. The checks cover
 * page signature, sequence numbers, CRC, the stream start and end flags, the Speex header, and the
 * final granule. Unsupported rate, channel count or sample width must throw ErrIdException at
 * start, and nothing may be emitted after delete.
 */
package com.lanvatia.aiengine.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xiph.speex.OggCrc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEncTest {
    /**
     * Pages in the order the encoder emitted them, each head followed by body.
     */
    private final List<byte[]> mPages = new ArrayList<>();

    private AudioEnc start(int sampleRate, int channel, int sampleBytes) throws Exception {
        final JSONObject audio = new JSONObject().put("audioType", "wav").put("sampleRate", sampleRate)
                .put("channel", channel).put("sampleBytes", sampleBytes);
        final AudioEnc enc = new AudioEnc();
        // headLen bytes of head are copied, then bodyLen bytes of body right after them.
        enc.audioEncStart(audio, (body, bodyLen, head, headLen) -> {
            final byte[] page = Arrays.copyOf(head, headLen + bodyLen);
            System.arraycopy(body, 0, page, headLen, bodyLen);
            mPages.add(page);
        });
        return enc;
    }

    private static byte[] tone() {
        final byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            final short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * Reads len bytes as an unsigned little-endian number; for example, bytes 0x80 0x3E and then
     * zeros give 0x3E80, which is 16000.
     */
    private static long le(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    @Test
    public void encodesToneToOggSpeexPages() throws Exception {
        final AudioEnc enc = start(16000, 1, 2);
        final byte[] pcm = tone();
        // 32000 bytes are fed as 32 slices of 1000 bytes.
        for (int off = 0; off < pcm.length; off += 1000) {
            enc.audioEncFeed(Arrays.copyOfRange(pcm, off, off + 1000), 1000);
        }
        enc.audioEncStop();

        int total = 0;
        for (int i = 0; i < mPages.size(); i++) {
            final byte[] page = mPages.get(i).clone();
            assertEquals("OggS", new String(page, 0, 4, FUN.UTF8_CHARSET));
            // The page sequence number at offset 18 counts up from 0.
            assertEquals(i, le(page, 18, 4));
            final int crc = (int) le(page, 22, 4);
            // The Ogg CRC is computed with its own four bytes set to zero, so those bytes are
            // cleared on a copy before the checksum is recomputed.
            Arrays.fill(page, 22, 26, (byte) 0);
            assertEquals(crc, OggCrc.checksum(0, page, 0, page.length));
            total += page.length;
        }
        final byte[] first = mPages.get(0);
        // Header-type flag 2 marks the page that begins the stream, and flag 4 below marks the one
        // that ends it.
        assertEquals(2, first[5]);
        // The first packet starts after the 27-byte page header plus a segment table of first[26]
        // entries.
        assertEquals("Speex   ", new String(first, 27 + first[26], 8, FUN.UTF8_CHARSET));
        final byte[] last = mPages.get(mPages.size() - 1);
        assertEquals(4, last[5]);
        // The final granule position equals the 16000 samples fed.
        assertEquals(16000, le(last, 6, 8));
        assertTrue(total < pcm.length);
    }

    @Test
    public void refusesAudioItCannotEncode() throws Exception {
        assertRefused(44100, 1, 2, 60004);
        assertRefused(16000, 2, 2, 60005);
        assertRefused(16000, 1, 3, 60006);
    }

    private void assertRefused(int sampleRate, int channel, int sampleBytes, int errId) throws Exception {
        try {
            start(sampleRate, channel, sampleBytes);
            fail("no ErrIdException");
        } catch (ErrIdException ex) {
            assertEquals(errId, ex.errId);
        }
    }

    @Test
    public void sendsNothingAfterDelete() throws Exception {
        final AudioEnc enc = start(16000, 1, 2);
        final byte[] pcm = tone();
        // Only the first 16000 bytes, half the tone, are fed before delete.
        enc.audioEncFeed(pcm, 16000);
        enc.audioEncDelete();
        final int pages = mPages.size();
        enc.audioEncFeed(pcm, pcm.length);
        enc.audioEncStop();
        assertEquals(pages, mPages.size());
    }
}
