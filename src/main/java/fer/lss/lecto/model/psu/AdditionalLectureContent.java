package fer.lss.lecto.model.psu;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An additional lecture content (ALC) window of the player set-up, e.g. a quiz: title, size, position, flags and its URI.
 */
public class AdditionalLectureContent implements Cloneable {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	/**
	 * Identity kept by clone(), so an edited copy replaces its original in PlayerSetUp.
	 */
	private long id = NEXT_ID.incrementAndGet();
	private String title;
	private Integer sizeWidth;
	private Integer sizeHeight;
	private Boolean resizable;
	private Boolean onTop;
	private Integer locationX;
	private Integer locationY;
	private Boolean autoOn;
	private String uri;

	public AdditionalLectureContent(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
			Integer locationX, Integer locationY, Boolean autoOn, String uri) {
		this.title = title;
		this.sizeWidth = sizeWidth;
		this.sizeHeight = sizeHeight;
		this.resizable = resizable;
		this.onTop = onTop;
		this.locationX = locationX;
		this.locationY = locationY;
		this.autoOn = autoOn;
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getSizeWidth() {
		return sizeWidth;
	}

	public void setSizeWidth(Integer sizeWidth) {
		this.sizeWidth = sizeWidth;
	}

	public Integer getSizeHeight() {
		return sizeHeight;
	}

	public void setSizeHeight(Integer sizeHeight) {
		this.sizeHeight = sizeHeight;
	}

	public Boolean getResizable() {
		return resizable;
	}

	public void setResizable(Boolean resizable) {
		this.resizable = resizable;
	}

	public Boolean getOnTop() {
		return onTop;
	}

	public void setOnTop(Boolean onTop) {
		this.onTop = onTop;
	}

	public Integer getLocationX() {
		return locationX;
	}

	public void setLocationX(Integer locationX) {
		this.locationX = locationX;
	}

	public Integer getLocationY() {
		return locationY;
	}

	public void setLocationY(Integer locationY) {
		this.locationY = locationY;
	}

	public Boolean getAutoOn() {
		return autoOn;
	}

	public void setAutoOn(Boolean autoOn) {
		this.autoOn = autoOn;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public AdditionalLectureContent clone() {
		try {
			return (AdditionalLectureContent) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AdditionalLectureContent && ((AdditionalLectureContent) obj).id == id;
	}

	@Override
	public String toString() {
		return title;
	}
}
