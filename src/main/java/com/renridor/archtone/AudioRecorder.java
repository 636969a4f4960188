/*
 * Captures microphone audio on a background thread and reports its loudness in decibels to a
 * Handler, tagged with the band value last given to setRecordingEqVal. start() builds the
 * AudioRecord and launches a worker loop. setRecording decides whether that loop measures or
 * idles, and stop() ends it, after which the worker stops and releases the record. The two
 * volatile flags are the state shared between the caller's thread and the worker. Each measured
 * buffer becomes one AUDIO_RECORDED message carrying the band value, the average level and the
 * peak level.
 */
package com.renridor.archtone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AudioRecorder {

	/**
	 * Levels are on the 20·log10 scale of raw 16-bit amplitudes computed in the worker: an average
	 * below DB_LOWER or a peak above DB_UPPER marks a band for adjustment.
	 */
	public static final double DB_LOWER = 55;
	public static final double DB_UPPER = 85;
	
	/**
	 * Bundle keys under which each AUDIO_RECORDED message carries its band value, average and
	 * peak.
	 */
	public static final String RECORDED_EQ_VAL = "RECORDED_EQ_VAL";
	public static final String RECORDED_AVERAGE = "RECORDED_AVERAGE";
	public static final String RECORDED_PEAK = "RECORDED_PEAK";
	
	private static final String TAG = "AudioRecorder";  
    static final int SAMPLE_RATE_IN_HZ = 44100;
 
    /**
     * The platform's minimum buffer size for this format also sizes the short buffer, so each read
     * asks for that many samples.
     */
    static final int BUFFER_SIZE = 
    		AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    
    private AudioRecord mAudioRecord;
    
    private byte eqVal;
    
    /**
     * Volatile so the worker sees changes made on other threads without locking; isRecording
     * chooses measuring or idling, and isStopped ends the loop.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isStopped = false;
    
    private Handler mHandler;
    
    public AudioRecorder(Handler aHandler) {
    	mHandler = aHandler;
    }

	public void setRecording(boolean flag) {
		this.isRecording = flag;
	}
	
	public boolean isRecording() {
		return this.isRecording;
	}

	/**
	 * Clearing isRecording and setting isStopped makes the worker leave its loop at its next
	 * check; this returns without waiting for the record to be released.
	 */
	public void stop() {
		this.isStopped = true;
		this.isRecording = false;
	}
	
	/**
	 * Returns false when the record cannot be initialised, so the caller can retry. On success it
	 * resets both flags, which keeps measuring off until setRecording(true), and then starts the
	 * worker.
	 */
	public boolean start() {
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
		// A busy microphone or a missing permission leaves the record uninitialised.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "mAudioRecord init failed");
			mAudioRecord.release();
			return false;
		}

		this.isRecording = false;
		this.isStopped = false;
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				mAudioRecord.startRecording();
				short[] buffer = new short[BUFFER_SIZE];
				while (!isStopped) {
					if (!isRecording) {
						try {
							// Idles in half-second steps while measuring is off, so a flag change
							// is noticed within about 500 ms.
							Thread.sleep(500);
						} catch (Throwable t) {
						}
						continue;
					}
					int bufferRead = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
					long peak = 0;
					long v = 0;
					for (int i = 0; i < buffer.length; i++) {
						long d = Math.abs(buffer[i]);
						if (d > peak) {
							peak = d;
						}
						v += d;
					}
					// mean is the average absolute sample. A mean of 1000 gives 20·log10(1000) =
					// 60 dB, and a peak of 32767 gives about 90.3 dB; a silent buffer gives
					// log10(0), which is negative infinity.
					double mean = v / (double) bufferRead;
					Log.d(TAG, "mean: " + mean + ", peak: " + peak);
					double average = 20.0 * Math.log10(mean);
					double peakVol = 20.0 * Math.log10(peak);
					Log.d(TAG, "average: " + average + ", peakVol: " + peakVol);
					// send off the average amplitude value
					if(mHandler == null) {
						Log.w(TAG, "audio recorder no handler!");
					}else{ 
						Bundle measuredBun = new Bundle();
						measuredBun.putByte(RECORDED_EQ_VAL, eqVal);
						measuredBun.putDouble(RECORDED_AVERAGE, average);
						measuredBun.putDouble(RECORDED_PEAK, peakVol);
						Message msg = mHandler.obtainMessage(ConstUtil.MsgID.AUDIO_RECORDED);
						msg.setData(measuredBun);
						msg.sendToTarget();
					}
					try {
						// Limits output to about one measurement per second while recording is on.
						Thread.sleep(1000);
					} catch (Throwable t) {
					}
				}
				// Runs on the worker after the loop exits, so the record is stopped and released
				// on this thread.
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
		}).start();
		
		return true;
	}

	public void setRecordingEqVal(byte eqval) {
		this.eqVal = eqval;
	}
}
