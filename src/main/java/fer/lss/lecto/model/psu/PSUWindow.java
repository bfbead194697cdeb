/*
 * Abstract base holding the eight window settings shared by Navigation and the content entries. It
 * only stores and returns values: no setter checks ranges or nulls, so a width, position or flag
 * may be null or negative unless the caller keeps it in range, as ALCEditor's spinners do with
 * their minimum of 0.
 */
package fer.lss.lecto.model.psu;

/**
 * The window settings of a player set-up entry (its "window" element): title, size, position
 * and flags.
 */
public abstract class PSUWindow {

  /**
   * The fields are boxed types, so any of them may be null and callers that unbox them must expect
   * that.
   */
  private String title;
  private Integer sizeWidth;
  private Integer sizeHeight;
  private Boolean resizable;
  private Boolean onTop;
  private Integer locationX;
  private Integer locationY;
  private Boolean autoOn;

  /**
   * Subclasses pass the values in this order: title, width, height, resizable, onTop, x, y,
   * autoOn; several arguments share a type, so swapping two Integers or two Booleans still
   * compiles but stores the wrong setting.
   */
  protected PSUWindow(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
      Integer locationX, Integer locationY, Boolean autoOn) {
    this.title = title;
    this.sizeWidth = sizeWidth;
    this.sizeHeight = sizeHeight;
    this.resizable = resizable;
    this.onTop = onTop;
    this.locationX = locationX;
    this.locationY = locationY;
    this.autoOn = autoOn;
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
}
