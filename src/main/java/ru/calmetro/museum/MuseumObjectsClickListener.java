/*
 * When clicked, opens the museum-objects exhibit list, not tours, through
 * MuseumActivity.startExhibitsActivity.
 */
package ru.calmetro.museum;

import android.view.View;

class MuseumObjectsClickListener implements View.OnClickListener {
	
	private final MuseumActivity activity;
	
	MuseumObjectsClickListener(MuseumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startExhibitsActivity(true, false);
	}

}
