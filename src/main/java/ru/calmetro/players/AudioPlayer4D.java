/*
 * Plays one audio file from a single image button that toggles playback, with no seek bar or time
 * display. The constructor disables the button and wires click and completion listeners;
 * initPlayer must then prepare a readable file, which enables the button. Pausing saves the
 * current position in requestedMs, and play seeks back to it before starting, so playback resumes
 * where it left off. releasePlayer frees the MediaPlayer and clears the field.
 */
package ru.calmetro.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import ru.calmetro.isaak.R;

public class AudioPlayer4D {

	/**
	 * Marks requestedMs as holding no position to restore.
	 */
	private static final int NOT_REQUESTED = -1;
	private final ImageView playButton;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	
	/**
	 * Position saved on pause and consumed by play.
	 */
	private int requestedMs = NOT_REQUESTED;
	
	private String audioFileName;
	
	public AudioPlayer4D(final Context context, final ImageView playButton) {
		super();
		this.playButton = playButton;
		this.playButton.setEnabled(false);
		
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mediaPlayer.isPlaying()) {
					// Saved so play seeks back to this point before restarting.
					requestedMs = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
					playButton.setImageResource(R.drawable.button4d_selector);
				}
				else {
					play();
				}
			}
		});
		
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds so the next press starts over, and shows the idle icon again.
				mediaPlayer.seekTo(0);
				playButton.setImageResource(R.drawable.button4d_selector);
			}
		});
	}
	
	public void initPlayer(final String audioFileName) {
		File file = new File(audioFileName);
		// Non-files are rejected first; setDataSource or prepare failures are rethrown with their
		// cause, leaving audioFileName null.
		if(file.exists() && file.isFile()) {
			try {
				mediaPlayer.setDataSource(audioFileName);
				mediaPlayer.prepare();
				this.audioFileName = audioFileName;
			} catch (Exception e) {
				throw (IllegalArgumentException) new IllegalArgumentException(
						"Something wrong with file, audioFileName: " + audioFileName).initCause(e);
			}
		} else {
			throw new IllegalArgumentException("Not a file! audioFileName: " + audioFileName);
		}
		
		this.playButton.setEnabled(true);
	}
	
	public void play() {
		if(mediaPlayer.isPlaying()){
			// Calling play while playing pauses and resumes at the same position rather than
			// restarting.
			requestedMs = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		}
		if(requestedMs != NOT_REQUESTED){
			mediaPlayer.seekTo(requestedMs);
			requestedMs = NOT_REQUESTED;
		}
		mediaPlayer.start();
		playButton.setImageResource(R.drawable.button4d_pause_selector);
	}
	
	public void stop() {
		// Paused at the start rather than stopped, so the next play starts it without preparing.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(0);
			mediaPlayer.pause();
		}
		playButton.setImageResource(R.drawable.button4d_selector);
	}
	
	public void releasePlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public boolean isInited() {
		// True only once initPlayer has prepared a file.
		return audioFileName != null;
	}
	
}
