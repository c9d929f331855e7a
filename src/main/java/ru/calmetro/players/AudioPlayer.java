/*
 * Drives one MediaPlayer from a play/pause button, a seek bar and a remaining-time label found
 * inside the given layout. The constructor wires the button and completion listeners but leaves
 * the controls disabled. initPlayer must then be called once with a readable file path: it
 * prepares playback, enables the controls, sizes the seek bar in milliseconds and attaches the
 * seek listener. While playing, play schedules a repeating refresh on the layout's handler that
 * calls updateRemains every VIEW_REFRESH_STEP ms. A position dragged on the seek bar is held in
 * requestedMs and applied by play.
 */
package ru.calmetro.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.calmetro.isaak.R;

public class AudioPlayer {

	/**
	 * Formats milliseconds as minutes and two-digit seconds, e.g. 83000 ms gives "1:23"; m is
	 * minute within the hour, so it suits durations under one hour.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("m:ss"); 
	static {
		// A duration, not a time of day: no zone offset applies.
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Marks requestedMs as holding no pending seek, since -1 is never a playback position.
	 */
	private static final int NOT_REQUESTED = -1;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private TextView remainedTimeView;
	private SeekBar seekBar;
	private ImageView playButton;
	private View playerLayout;
	
	/**
	 * Position in ms picked by the user on the seek bar; play seeks there and resets it to
	 * NOT_REQUESTED.
	 */
	private int requestedMs = NOT_REQUESTED;
	
	/**
	 * Set only after a successful prepare, so a non-null value means the player is ready.
	 */
	private String audioFileName;
	
	/**
	 * Delay in ms between refreshes of the seek bar and label during playback.
	 */
	private static final int VIEW_REFRESH_STEP = 200;
	private static final String TAG = "AudioPlayer";
	
	public AudioPlayer(final Context context, final View playerLayout) {
		super();
		this.playerLayout = playerLayout;
		this.playButton = (ImageView) playerLayout.findViewById(R.id.buttonPlay);
		this.seekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar);
		this.remainedTimeView = (TextView) playerLayout.findViewById(R.id.remainsTime);
		
		// Both controls stay disabled until initPlayer has prepared a source.
		this.playButton.setEnabled(false);
		this.seekBar.setEnabled(false);
		
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mediaPlayer.isPlaying()) {
					// Refreshing before the pause shows the exact position where playback stopped;
					// the refresh loop ends by itself once isPlaying turns false.
					updateRemains();
					mediaPlayer.pause();
					playButton.setImageResource(R.drawable.button_play_selector);
				}
				else {
					play();
				}
			}
		});
		
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds so the next press plays from the start.
				mediaPlayer.seekTo(0);
				playButton.setImageResource(R.drawable.button_play_selector);
			}
		});
	}
	
	public void initPlayer(final String audioFileName) {
		File file = new File(audioFileName);
		// Missing paths and directories are rejected before the MediaPlayer is touched; a failure
		// in setDataSource or prepare is rethrown with the original as cause, and audioFileName
		// stays null.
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
		this.seekBar.setEnabled(true);
		
		// The bar's range equals the track length in ms, so progress values are playback
		// positions.
		this.seekBar.setMax(mediaPlayer.getDuration());
		
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        	
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
        		// Only drags by the user count, because setProgress in updateRemains also fires
        		// this listener. While playing, play pauses, seeks and restarts; while paused, the
        		// player seeks now and requestedMs stays set for the next play.
        		if(fromUser) {
        			requestedMs = progress;
        			if(mediaPlayer.isPlaying()){
        				play();
        			} else if( mediaPlayer != null ) {
        				mediaPlayer.seekTo(progress);
        				updateRemains();
        			}
        		}
        	}
        });
        
        updateRemains();
	}
	
	private void updateRemains() {
		seekBar.setProgress(mediaPlayer.getCurrentPosition());
		// E.g. a 180000 ms track at position 45000 ms leaves 135000 ms, shown as "2:15".
		int remainsMs = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition(); 
		String remainsText = AudioPlayer.SDF.format(new Date(remainsMs));
		remainedTimeView.setText(remainsText);
	}
	
	public void play() {
		Log.d(TAG,"AudioPlayer.play()");
		// Pausing first lets a pending seek apply before start is called again.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}
		if(requestedMs != NOT_REQUESTED){
			mediaPlayer.seekTo(requestedMs);
			requestedMs = NOT_REQUESTED;
		}
		mediaPlayer.start();
		playButton.setImageResource(R.drawable.button_pause_selector);
    	
		// Refresh the seek bar and remaining time while playback goes on
    	playerLayout.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Rescheduling stops once the player is paused, finished or released, or the
				// layout has no handler.
				if(mediaPlayer != null) {
					updateRemains();
					if(mediaPlayer.isPlaying() && playerLayout.getHandler() != null) {
						playerLayout.getHandler().postDelayed(this, VIEW_REFRESH_STEP);
					}
				}
			}
		}, VIEW_REFRESH_STEP);
	}
	
	public void stop() {
		// Paused at the start rather than stopped, so the next play starts it without preparing.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(0);
			mediaPlayer.pause();
		}
		playButton.setImageResource(R.drawable.button_play_selector);
	}
	
	public boolean isInited() {
		return audioFileName != null;
	}
	
	public void releasePlayer() {
		// A second call does nothing, since the field is cleared after release.
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
}
