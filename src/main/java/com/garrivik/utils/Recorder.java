/*
 * Records microphone audio into a 3GPP file named after the start time. It prefers a folder on
 * external storage when that is mounted and otherwise uses the app cache directory. startRecord
 * builds the file and a fresh MediaRecorder; stopRecord stops and releases the recorder and stores
 * the elapsed time. getFile and getRecorderTime are meant for use after stopRecord.
 */
package com.garrivik.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

public class Recorder {
	private final String TAG = "Recorder";
	private final String PATH = Environment.getExternalStorageDirectory().getPath()+"/WorkCircle/Voice";
	
	private static final String _FILENAME = ".audio";
	
	private File file;
	private MediaRecorder recorder;
	private long startTime;
	private long recorderTime;
	
	private Context context;
	
	public Recorder(Context context) {
		this.context = context;
	}

	public File getFile() {
		return file;
	}
	
	public long getRecorderTime() {
		return recorderTime;
	}

	public void startRecord(){
		startTime = System.currentTimeMillis();
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File path = new File(PATH);  
	        if (!path.exists()) {  
	            path.mkdirs();  
	        }
	        // With a start time of 12345 the file is "12345.audio" in that folder.
	        file = new File(PATH, startTime + _FILENAME);
		}else{
			file = new File(context.getCacheDir(), startTime + _FILENAME);
		}
		// Removes any earlier file with the same name before the recorder writes to it.
		file.delete();

		// 初始化录音
		if (recorder != null) {
			// A leftover recorder is stopped and released first; stop throws if it never started,
			// so that error is only logged.
			try {
				recorder.stop();
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
			}
			recorder.release();
			recorder = null;
		}
		recorder = new MediaRecorder();
		// MediaRecorder needs this order: source, then format, then encoder and output file, all
		// before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(file.getAbsolutePath());
		
		// 开始录音
		try {
			recorder.prepare();
			recorder.start();
			
			LogUtils.d(TAG,"start record...");
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
			// On failure the recorder is nulled so stopRecord skips it, but the file field still
			// points at the new path.
			recorder.release();
			recorder = null;
		}
	}

	public void stopRecord(){
		// The elapsed time is measured even if recording failed to start.
		recorderTime = System.currentTimeMillis() - startTime;
		LogUtils.d(TAG,"stop record");
		
		// 停止录音
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
			}
			recorder.release();
			recorder = null;

			// Only logs the path and size in kilobytes.
			if (file.exists()) {
				LogUtils.e(TAG, "file path:" + file.getAbsolutePath());
				LogUtils.e(TAG, "file size:" + file.length() / 1024.0 + "k");
			}
		}
	}
	
	
}
