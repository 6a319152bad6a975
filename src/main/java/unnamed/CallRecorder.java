package unnamed;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.milelia.call.services.CallRecorderService;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The standard recorder. It reads 16-bit mono PCM from AudioRecord on a thread of its own and
 * writes the file itself as WAV, AMR-NB, AAC (ADTS) or MP3. The start delay, the waits on the
 * call state, the callbacks and the file handling are AndroidRecorder's; only the MediaRecorder
 * is replaced. configure's source is the strategy: 1, 2, 3 and 4 are the AudioSource values MIC,
 * VOICE_UPLINK, VOICE_DOWNLINK and VOICE_CALL.
 */
public class CallRecorder extends AndroidRecorder {
    // AMR-NB takes only 8000 Hz; WAV, AAC and MP3 take it too.
    private static final int SAMPLE_RATE = 8000;
    private static final long TIMEOUT_US = 10000;

    private AudioRecord audioRecord;
    private OutputStream out;
    private MediaCodec codec;
    private Lame lame;
    private LameGlobalFlags lameFlags;
    private byte[] mp3Buffer;
    private long pcmBytes;
    private Thread reader;
    private volatile boolean capturing;
    private volatile Exception failure;

    public CallRecorder(Context context, CallStateTracker callState, boolean ignoreCallState) {
        super(context, callState, ignoreCallState);
    }

    @Override
    public boolean prepareRecorder() {
        RecordItem item = getRecordItem();
        // Strategies 6 and 8 name the native capture of a device layer that is not part of this
        // library; they record VOICE_CALL here.
        int source = (item.getSource() == 6 || item.getSource() == 8) ? MediaRecorder.AudioSource.VOICE_CALL : item.getSource();
        try {
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioRecord = new AudioRecord(source, SAMPLE_RATE, android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord could not be initialized for " + RecordItem.getSourceName(item.getSource()));
            }

            out = new BufferedOutputStream(new FileOutputStream(item.getOutputFile()));
            int bitRate;
            switch (item.getFormat()) {
                case AMR:
                    bitRate = 12200;
                    out.write("#!AMR\n".getBytes("US-ASCII"));
                    codec = startCodec(MediaFormat.MIMETYPE_AUDIO_AMR_NB, bitRate);
                    break;
                case AAC:
                    bitRate = 32000;
                    codec = startCodec(MediaFormat.MIMETYPE_AUDIO_AAC, bitRate);
                    break;
                case MP3:
                    bitRate = 32000;
                    startLame(bitRate / 1000);
                    break;
                default:
                    bitRate = SAMPLE_RATE * 16;
                    // The sizes in the header are written when the recording ends.
                    out.write(new byte[44]);
                    break;
            }
            item.setConfig(item.getFormat(), source, bitRate, 1);
            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            release();
            item.getOutputFile().delete();
            return false;
        }
    }

    private MediaCodec startCodec(String mime, int bitRate) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(mime, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    private void startLame(int kbps) {
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
        bs.setModules(ga, mpg, version, vbr);
        id3.setModules(bs, version);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, version);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        lameFlags = lame.lame_init();
        lameFlags.num_channels = 1;
        lameFlags.in_samplerate = SAMPLE_RATE;
        lameFlags.out_samplerate = SAMPLE_RATE;
        lameFlags.mode = MPEGMode.MONO;
        lameFlags.VBR = VbrMode.vbr_off;
        lameFlags.brate = kbps;
        lameFlags.quality = 5;
        id3.id3tag_init(lameFlags);
        lameFlags.write_id3tag_automatic = false;
        lameFlags.findReplayGain = false;
        if (lame.lame_init_params(lameFlags) < 0) {
            throw new IllegalStateException("MP3 encoder rejected its settings");
        }
    }

    @Override
    protected void startRecorder() throws Exception {
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IOException("AudioRecord did not start");
        }
        capturing = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
        reader.start();
    }

    private void capture() {
        short[] samples = new short[1024];
        try {
            while (capturing) {
                int count = audioRecord.read(samples, 0, samples.length);
                if (count < 0) {
                    throw new IOException("AudioRecord read failed with " + count);
                }
                encode(samples, count, false);
            }
        } catch (Exception ex) {
            failure = ex;
            // Ends the wait for the call to end, so that the error is reported at once.
            setPhoneStatus(3);
            synchronized (CallRecorderService.sessionLock) {
                CallRecorderService.sessionLock.notifyAll();
            }
        }
    }

    @Override
    protected void stopRecorder() throws Exception {
        capturing = false;
        reader.join();
        audioRecord.stop();
        if (failure != null) {
            throw failure;
        }
        encode(new short[0], 0, true);
        out.close();
        out = null;
        if (getRecordItem().getFormat() == AudioFormat.WAV) {
            writeWavHeader(getRecordItem().getOutputFile());
        }
    }

    /**
     * Encodes count samples in the record item's format. The last call flushes the encoder.
     */
    private void encode(short[] samples, int count, boolean last) throws IOException {
        switch (getRecordItem().getFormat()) {
            case MP3: {
                int[] pcm = new int[count];
                for (int i = 0; i < count; i++) {
                    pcm[i] = samples[i] << 16;
                }
                if (mp3Buffer == null || mp3Buffer.length < count * 5 / 4 + 7200) {
                    mp3Buffer = new byte[count * 5 / 4 + 7200];
                }
                int size = last ? lame.lame_encode_flush(lameFlags, mp3Buffer, 0, mp3Buffer.length)
                        : lame.lame_encode_buffer_int(lameFlags, pcm, pcm, count, mp3Buffer, 0, mp3Buffer.length);
                if (size < 0) {
                    throw new IOException("MP3 encoder failed with " + size);
                }
                out.write(mp3Buffer, 0, size);
                break;
            }
            case AMR:
            case AAC:
                feedCodec(toBytes(samples, count), last);
                break;
            default:
                out.write(toBytes(samples, count));
                pcmBytes += count * 2;
                break;
        }
    }

    private static byte[] toBytes(short[] samples, int count) {
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples, 0, count);
        return bytes.array();
    }

    private void feedCodec(byte[] pcm, boolean last) throws IOException {
        int offset = 0;
        while (offset < pcm.length || last) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, size);
                long timeUs = pcmBytes / 2 * 1000000L / SAMPLE_RATE;
                offset += size;
                pcmBytes += size;
                if (last && offset == pcm.length) {
                    codec.queueInputBuffer(index, 0, size, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainCodec(true);
                    return;
                }
                codec.queueInputBuffer(index, 0, size, timeUs, 0);
            }
            drainCodec(false);
        }
    }

    /**
     * Writes what the encoder has ready; untilEnd waits for the end of the stream.
     */
    private void drainCodec(boolean untilEnd) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) {
                return;
            }
            if (index < 0) {
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                byte[] frame = new byte[info.size];
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(info.offset);
                output.get(frame);
                if (getRecordItem().getFormat() == AudioFormat.AAC) {
                    out.write(adtsHeader(frame.length));
                }
                out.write(frame);
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * The 7-byte ADTS header of one AAC-LC frame, mono at 8000 Hz (sampling index 11).
     */
    private static byte[] adtsHeader(int frameLength) {
        int length = frameLength + 7;
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (11 << 2)), (byte) ((1 << 6) | (length >> 11)),
                (byte) ((length & 0x7FF) >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
    }

    private void writeWavHeader(File file) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + pcmBytes)).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt((int) pcmBytes);
        RandomAccessFile wav = new RandomAccessFile(file, "rw");
        try {
            wav.write(header.array());
        } finally {
            wav.close();
        }
    }

    @Override
    public void release() {
        capturing = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (codec != null) {
            try {
                codec.release();
            } catch (Exception ex) {
                Log.debug("CallRecorder", "Failure during release of MediaCodec: " + ex.getMessage());
            }
            codec = null;
        }
        if (lame != null) {
            lame.lame_close(lameFlags);
            lame = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Log.debug("CallRecorder", "Failure during close of the file: " + ex.getMessage());
            }
            out = null;
        }
    }
}
