/*
 * Records a call in each audio format and checks the header of the written file and that the file
 * holds the microphone tone. It then checks that failing recordings move on through other
 * strategies, and that a recording no longer than the auto-delete limit is removed. Each test
 * answers a call through PhoneTestBase, lets the real-time tone fill the recording, hangs up and
 * reads the file named by the finished event.
 */
package com.milelia.call.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;
import android.telephony.TelephonyManager;

import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CallRecorderTest extends PhoneTestBase {
    // The start of the tone that PhoneTestBase's microphone hears, as 16-bit little-endian PCM.
    private static final byte[] TONE = {(byte) 0xA0, 0x0F, (byte) 0xA0, 0x0F};

    @Test
    public void eachFormatHasItsExtensionAndHeaderAndHoldsTheTone() throws Exception {
        // One test covers all four formats, so hangUp at the end of each round ends the call and
        // destroys the service before the next round.
        for (String format : new String[]{"WAV", "AMR", "AAC", "MP3"}) {
            settings.putString("audioFormat", format).commit();
            events.clear();
            answer("+15550201");
            // Half a second of tone at real-time pace gives every format some audio to check.
            run(500);
            phone(TelephonyManager.EXTRA_STATE_IDLE, null);
            await("finished");
            // The extension is the format name in lower case.
            assertTrue(finishedFile.getName().endsWith("." + format.toLowerCase()));
            byte[] data = Files.readAllBytes(finishedFile.toPath());
            switch (format) {
                case "WAV":
                    assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
                    assertEquals("WAVEfmt ", new String(data, 8, 8, "US-ASCII"));
                    // Bytes 40 to 42 are the low three bytes of the little-endian data chunk size,
                    // which must equal everything after the 44-byte header.
                    assertEquals(data.length - 44, (data[40] & 0xFF) | (data[41] & 0xFF) << 8 | (data[42] & 0xFF) << 16);
                    // The samples start right after the header.
                    assertArrayEquals(TONE, Arrays.copyOfRange(data, 44, 48));
                    break;
                case "AMR":
                    // Robolectric's codec hands its input on unchanged.
                    assertEquals("#!AMR\n", new String(data, 0, 6, "US-ASCII"));
                    assertArrayEquals(TONE, Arrays.copyOfRange(data, 6, 10));
                    break;
                case "AAC":
                    assertEquals(0xFFF1, (data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                    // The 13-bit frame length lies in the low 2 bits of byte 3, all of byte 4 and
                    // the top 3 bits of byte 5. For example, 0, 0x20 and 0x00 give 256.
                    int frame = (data[3] & 3) << 11 | (data[4] & 0xFF) << 3 | (data[5] & 0xFF) >> 5;
                    // The samples follow the 7-byte header unchanged.
                    assertArrayEquals(TONE, Arrays.copyOfRange(data, 7, 11));
                    // The next header must begin exactly frame bytes in, which shows the length
                    // field is right.
                    assertEquals(0xFFF1, (data[frame] & 0xFF) << 8 | (data[frame + 1] & 0xFF));
                    break;
                default:
                    // MPEG 2.5 layer III frames, as 8000 Hz gives.
                    assertEquals(0xFFE2, (data[0] & 0xFF) << 8 | (data[1] & 0xFE));
                    float peak = mp3Peak(data);
                    // The generator writes plus and minus 4000, so a peak between 3000 and 5000
                    // leaves room for the encoder's loss.
                    assertTrue("peak " + peak, peak > 3000 && peak < 5000);
            }
            hangUp();
        }
    }

    @Test
    @Config(shadows = MediaRecorderThatFails.class)
    public void failuresAreRetriedWithTheMediaRecorderThenNativeThenGiveUp() {
        // Every AudioRecord read fails, so each strategy that reads through AudioRecord ends in an
        // error.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+15550202");
        // The service is created between ringing and off-hook, so it is running when the call is
        // answered.
        createService();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550202");
        assertEquals("error AudioRecord read failed with -3", await("error"));
        // Strategy 4 (reported as 2), then 7, which fails to start, then 6 (reported as 4).
        assertEquals(Arrays.asList("started +15550202 1 2", "started +15550202 1 4"),
                Arrays.asList(events.stream().filter(e -> e.startsWith("started")).toArray()));
        // No failed attempt leaves a file in the record root.
        assertEquals(0, root.listFiles(File::isFile).length);
    }

    @Test
    public void recordingNoLongerThanAutoDeleteIsRemovedWithoutFinishedEvent() {
        // A recording of 5 seconds or less is deleted, and this call lasts well under that.
        settings.putInt("autoDeleteSeconds", 5).commit();
        answer("+15550203");
        // substring(5) drops the "file " prefix that the listener writes, leaving the file name.
        File file = new File(root, await("file").substring(5));
        assertTrue(file.exists());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Deletion happens off the test thread, so this polls for up to about a second.
        for (int i = 0; i < 100 && file.exists(); i++) {
            run(10);
        }
        assertFalse(file.exists());
        // Gives a late finished event time to appear before checking that there is none.
        run(200);
        assertTrue(events.stream().noneMatch(e -> e.startsWith("finished")));
    }

    /** Decodes the first frames with jump3r's decoder and returns their loudest sample. */
    private static float mp3Peak(byte[] data) {
        // Wires the decoder's modules to each other and to one shared Common before the stream is
        // set up.
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        mpg.setModules(intf, common);
        intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag stream = mpg.hip_decode_init();
        float[] left = new float[4096];
        float[] right = new float[4096];
        float peak = 0;
        for (int i = 0; i < 8; i++) {
            // The whole file goes in on the first call. Later calls pass nothing and only return
            // frames the decoder already holds, so at most 8 rounds are read, and a zero or
            // negative count adds nothing.
            int samples = mpg.hip_decode1_unclipped(stream, data, 0, i == 0 ? data.length : 0, left, right);
            for (int j = 0; j < samples; j++) {
                // Only the left channel is checked.
                peak = Math.max(peak, Math.abs(left[j]));
            }
        }
        return peak;
    }

    /** A phone whose MediaRecorder cannot record calls. */
    @Implements(MediaRecorder.class)
    public static class MediaRecorderThatFails extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Every start throws, so each strategy that records through MediaRecorder fails at
            // start.
            throw new IllegalStateException("start failed");
        }
    }
}
