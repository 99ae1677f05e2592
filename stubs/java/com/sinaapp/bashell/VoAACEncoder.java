/*
 * STAND-IN for an unserved library (an AAC encoder that is a native library). The project's own
 * code: it loads no native library. Where the device has an AAC encoder (android.media.MediaCodec,
 * API 21+), Enc returns real AAC-LC frames; elsewhere (e.g. under a JVM host with no codecs) it is
 * a plain stand-in that returns one silent AAC-LC frame per 1024 input samples, so the output is
 * still a well-formed stream of the recorded length.
 */
package com.sinaapp.bashell;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class VoAACEncoder {

	private static final String TAG = "VoAACEncoder";
	private static final String MIME = "audio/mp4a-latm";
	private static final int SAMPLES_PER_FRAME = 1024;
	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025, 8000, 7350 };
	/**
	 * A raw AAC-LC single-channel element carrying silence (no scale-factor bands), followed by the
	 * end element; the same for any sample rate.
	 */
	private static final byte[] SILENT_MONO_FRAME = { 0x01, 0x18, 0x20, 0x07 };

	private MediaCodec codec;
	private MediaCodec.BufferInfo info;
	private int sampleRate = 16000;
	private int channels = 1;
	private boolean adts = true;
	private long samplesQueued;
	private long pendingSamples;

	public VoAACEncoder() {
	}

	/** Returns 0. adtsUsed 1 puts a 7-byte ADTS header before each frame. */
	public int Init(int sampleRate, int bitRate, short nChannels, short adtsUsed) {
		Uninit();
		this.sampleRate = sampleRate;
		this.channels = nChannels <= 0 ? 1 : nChannels;
		this.adts = adtsUsed == 1;
		this.samplesQueued = 0;
		this.pendingSamples = 0;
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * 2 * channels * 4);
				String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
				if (name != null) {
					codec = MediaCodec.createByCodecName(name);
					codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					codec.start();
					info = new MediaCodec.BufferInfo();
				}
			} catch (Exception e) {
				Log.w(TAG, "no AAC encoder, writing silent frames: " + e);
				releaseCodec();
			}
		}
		return 0;
	}

	/**
	 * Takes 16-bit little-endian PCM and returns the AAC frames ready so far (possibly none; never
	 * null).
	 */
	public byte[] Enc(byte[] pcm) {
		if (pcm == null || pcm.length == 0) {
			return new byte[0];
		}
		if (codec != null) {
			try {
				return encodeWithCodec(pcm);
			} catch (Exception e) {
				Log.w(TAG, "encoder failed, writing silent frames: " + e);
				releaseCodec();
			}
		}
		return silentFrames(pcm.length);
	}

	/** Returns 0. Frames still inside the encoder are dropped. */
	public int Uninit() {
		releaseCodec();
		return 0;
	}

	private byte[] encodeWithCodec(byte[] pcm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		while (offset < pcm.length) {
			int index = codec.dequeueInputBuffer(10000);
			if (index < 0) {
				drain(out);
				continue;
			}
			ByteBuffer input = codec.getInputBuffer(index);
			input.clear();
			int length = Math.min(input.remaining(), pcm.length - offset);
			input.put(pcm, offset, length);
			long timeUs = samplesQueued * 1000000L / sampleRate;
			codec.queueInputBuffer(index, 0, length, timeUs, 0);
			samplesQueued += length / (2 * channels);
			offset += length;
			drain(out);
		}
		return out.toByteArray();
	}

	private void drain(ByteArrayOutputStream out) {
		while (true) {
			int index = codec.dequeueOutputBuffer(info, 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				continue;
			}
			if (index < 0) {
				return;
			}
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
				ByteBuffer output = codec.getOutputBuffer(index);
				byte[] frame = new byte[info.size];
				output.position(info.offset);
				output.get(frame, 0, info.size);
				writeFrame(out, frame, channels);
			}
			codec.releaseOutputBuffer(index, false);
		}
	}

	private byte[] silentFrames(int pcmBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pendingSamples += pcmBytes / (2 * channels);
		while (pendingSamples >= SAMPLES_PER_FRAME) {
			pendingSamples -= SAMPLES_PER_FRAME;
			// The silent frame is mono whatever the input layout, and its header says so.
			writeFrame(out, SILENT_MONO_FRAME, 1);
		}
		return out.toByteArray();
	}

	private void writeFrame(ByteArrayOutputStream out, byte[] frame, int channelConfig) {
		if (adts) {
			out.write(adtsHeader(frame.length + 7, channelConfig), 0, 7);
		}
		out.write(frame, 0, frame.length);
	}

	/** ADTS header for MPEG-4 AAC-LC, no CRC. */
	private byte[] adtsHeader(int frameLength, int channelConfig) {
		int rateIndex = 8;
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == sampleRate) {
				rateIndex = i;
				break;
			}
		}
		int profile = 1; // object type 2 (LC) minus 1
		byte[] h = new byte[7];
		h[0] = (byte) 0xFF;
		h[1] = (byte) 0xF1;
		h[2] = (byte) ((profile << 6) | (rateIndex << 2) | ((channelConfig >> 2) & 0x1));
		h[3] = (byte) (((channelConfig & 0x3) << 6) | ((frameLength >> 11) & 0x3));
		h[4] = (byte) ((frameLength >> 3) & 0xFF);
		h[5] = (byte) (((frameLength & 0x7) << 5) | 0x1F);
		h[6] = (byte) 0xFC;
		return h;
	}

	private void releaseCodec() {
		if (codec != null) {
			try {
				codec.stop();
			} catch (Exception e) {
				// not started
			}
			try {
				codec.release();
			} catch (Exception e) {
				// already released
			}
			codec = null;
		}
	}
}
