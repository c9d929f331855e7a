/*
 * Holds one museum record as Gson fills it: location, hours, text and audio maps, panoramas,
 * counts, links and purchase flags. Two inner classes, MuseumLocation and Panorama, describe
 * nested JSON objects; being non-static, each instance keeps a reference to a Museum. Some getters
 * derive values instead of returning fields. isVisible parses a text flag, getPanoramas turns an
 * empty list into null, getSku prefixes the package name, and several answers depend solely on
 * fixed museum id strings.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.calmetro.App;

public class Museum implements Serializable, IndexedObject {

	@SerializedName("museum_id")
	private String id;

	@SerializedName("museum_logo_url")
	private String logoUrl;

	@SerializedName("museum_location")
	private MuseumLocation location;

	@SerializedName("worktime")
	private WorkTime workTime;

	@SerializedName("museum_name")
	private Map<String, String> name;

	@SerializedName("museum_description")
	private Map<String, String> description;

	@SerializedName("museum_audio")
	private Map<String, Audio> audio;

	/**
	 * Kept as text and returned unparsed by getAgeRestricted.
	 */
	@SerializedName("is_18_required")
	private String isAgeRestricted;

	@SerializedName("changed")
	private String changed;

	@SerializedName("visible")
	private String visible;

	@SerializedName("panoramas")
	private List<Panorama> panorama;

	@SerializedName("museum_cost")
	private Double museum_cost;

	/**
	 * Transient, so Gson and Java serialization skip it. It is set only through setDistance and
	 * reads 0 until then.
	 */
	private transient double distance;

	@SerializedName("exhibit_amount")
	private int exhibitAmount;
	@SerializedName("object_amount")
	private int objectAmount;

	/**
	 * Boxed so that a missing country id stays null.
	 */
	@SerializedName("country_id")
	private Integer country_id;

	@SerializedName("link_shop")
	private String linkShop;

	@SerializedName("link_ticket")
	private String linkTicket;

	@SerializedName("link_guestcard")
	private String linkGuestcard;

	@SerializedName("android_product_sku")
	private String sku;

	@SerializedName("purchase")
	private Map<String, Boolean> purchase;

	@Override
	public String getId() {
		return id;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public MuseumLocation getLocation() {
		return location;
	}

	public WorkTime getWorkTime() {
		return workTime;
	}

	public Map<String, String> getName() {
		return name;
	}

	public Map<String, String> getDescription() {
		return description;
	}

	public Map<String, Audio> getAudioUrls() {
		return audio;
	}

	public String getChanged() {
		return changed;
	}

	public String getAgeRestricted() {
		return isAgeRestricted;
	}

	public double getDistance() { return this.distance; }

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public boolean isVisible() {
		return visible == null || visible.length() == 0 || !visible.toLowerCase().startsWith("f"); // hidden only for f(alse)
	}

	public List<Panorama> getPanoramas() {
		// Callers get null for both a missing list and an empty list, never an empty list.
		return (panorama == null || panorama.size() == 0) ? null : panorama;
	}

	public Double getMuseumCost() {
		return museum_cost;
	}

	/**
	 * Boxes the int, so the result is never null; a missing count reads 0.
	 */
	public Integer getExhibitsCount() {
		return this.exhibitAmount;
	}

	public int getObjectAmount() {return this.objectAmount;}

	public Integer getCountryId() {
		return country_id;
	}

	public String getLinkShop() {
		return linkShop;
	}

	public String getLinkTicket() {
		return linkTicket;
	}

	public String getLinkGuestcard() {
		return linkGuestcard;
	}

	public String getSku() {
		// Example: sku "tour" becomes App.packageName + ".tour". A null sku stays null rather than
		// producing a bare prefix.
		return sku != null ? App.packageName + "." + sku : null;
	}

	public boolean hasTours() {

		// True only when the museum's id string is exactly "52".
		return "52".equals(id);
	}

	public Map<String, Boolean> getPurchase() {
		return purchase;
	}

	@Override
	public String toString() {
		return "Museum{" +
				"id='" + id + '\'' +
				", logoUrl='" + logoUrl + '\'' +
				", location=" + location +
				", workTime='" + workTime + '\'' +
				", name=" + name +
				", description=" + description +
				", isAgeRestricted='" + isAgeRestricted + '\'' +
				", changed='" + changed + '\'' +
				'}';
	}

	public class MuseumLocation implements Serializable {
		@SerializedName("museum_location")
		private String locationDescription;

		@SerializedName("lat")
		private String latitude;

		@SerializedName("lon")
		private String longitude;

		public String getLocationDescription() {
			return locationDescription;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		@Override
		public String toString() {
			return "MuseumLocation{" +
					"locationDescription='" + locationDescription + '\'' +
					", latitude='" + latitude + '\'' +
					", longitude='" + longitude + '\'' +
					'}';
		}

	}

	public class Panorama implements Serializable{


		@SerializedName("panorama_id")
		private String panorama_id;

		@SerializedName("preview")
		private Image preview;

		/**
		 * Public field, so it can be read directly as well as through getPanoramaImages.
		 */
		@SerializedName("panorama_images")
		public List<Image> panoramaImages;

		@SerializedName("description")
		private Map<String, String> description;

		@SerializedName("panorama_url")
		private String panorama_url;

		/**
		 * angleUp and angleDown read 0 when absent.
		 */
		@SerializedName("angle_up")
        private int angleUp;

        @SerializedName("angle_down")
        private int angleDown;

        public String getPanorama_id() {
			return panorama_id;
		}

		public Image getPreview() {
			return preview;
		}

		public Map<String, String> getDescription() {
			return description;
		}

		public String getPanorama_url() {
			return panorama_url;
		}

		public List<Image> getPanoramaImages() {
			return panoramaImages;
		}

		public int getAngleUp() {
            return angleUp;
        }

        public int getAngleDown() {
            return angleDown;
        }
    }

	public boolean getMaps() {
		// True only for ids "130" and "129"; the two shift getters below key on the same ids.
		return "130".equals(id) || "129".equals(id);
	}

	public int getInitialShiftX() {
		// Yields 100 for "129", and 0 for "130" or any other id.
		return ("130".equals(id) ? 0 : ("129".equals(id) ? 100 : 0));
	}

	public int getInitialShiftY() {
		// Yields 100 for both "130" and "129", and 0 for any other id.
		return ("130".equals(id) ? 100 : ("129".equals(id) ? 100 : 0));
	}

}
