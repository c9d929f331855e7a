/*
 * Common read interface for exhibit-like entries, letting callers work with an Exhibit without
 * knowing its concrete class. Apart from getters, setDistance is its one mutator. getChildExhibits
 * suits only rooms and tours, because Exhibit throws for anything else.
 */
package ru.calmetro.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ExhibitObject {

	public String getMuseumId();

	public boolean isVisible();

	public String getQrCode();

	public Map<String, String> getName();

	public Map<String, String> getDescription();

	public Map<String, Audio> getAudios();

	public List<Image> getImageList();

	public String getPreviewUrl();

	public boolean isFree();

	public String getAudio4DUrl();

	public Audio getAudio4D();

	public List<Map<String, Video>> getVideo();

	public int getRating();

	public double getDistance();

	public Museum.MuseumLocation getLocation();

	public void setDistance(double distance);

	public Double getPrice();

	public String getId();
	
	public WorkTime getWorkTime();
	
	public Contacts getContacts();
	
	public String getAudioGuide();
	
	public boolean isRoom();
	
	public boolean isTour();
	
	public String getSku();
	
	public ArrayList<String> getChildExhibits();
}
