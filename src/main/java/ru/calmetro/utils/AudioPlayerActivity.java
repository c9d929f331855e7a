/*
 * Declares one setter through which callers flag whether audio should pause.
 */
package ru.calmetro.utils;

public interface AudioPlayerActivity {
	
	public void setShouldPauseAudio(boolean shouldPauseAudio);

}
