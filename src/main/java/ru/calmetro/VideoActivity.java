/*
 * Collects one url or a list of urls from the intent and plays the cached file of each, in order,
 * in a full-screen VideoView with a media controller. current holds the index being played; each
 * completion moves it on by one until the last video ends and the activity finishes.
 */
package ru.calmetro;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the cached files of the "videoUrls" extra: one url, or a list played one after another.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {

    private final List<String> urls = new ArrayList<String>();
    private VideoView videoView;
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An extra of any other type, or none at all, leaves urls empty, and the activity then
        // finishes at once.
        Serializable extra = getIntent().getSerializableExtra("videoUrls");
        if (extra instanceof String) {
            urls.add((String) extra);
        } else if (extra instanceof List) {
            for (Object url : (List<?>) extra) {
                urls.add((String) url);
            }
        }
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        setContentView(videoView);
        if (urls.isEmpty()) {
            finish();
        } else {
            play(0);
        }
    }

    private void play(int index) {
        current = index;
        // Plays the file name App gives for this url, not the url itself.
        videoView.setVideoPath(App.getInstance().getCachedFileName(urls.get(index)));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: with three urls, completions at 0 and 1 start 1 and 2; completion at 2
        // finishes.
        if (current + 1 < urls.size()) {
            play(current + 1);
        } else {
            finish();
        }
    }
}
