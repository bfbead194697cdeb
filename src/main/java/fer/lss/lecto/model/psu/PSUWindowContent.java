package fer.lss.lecto.model.psu;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A player set-up entry shown in its own window, with the URI of what it shows. Entries are
 * equal by an identity that clone() keeps, so an edited copy replaces its original in
 * PlayerSetUp, and two entries with the same values stay two.
 */
public abstract class PSUWindowContent extends PSUWindow implements Cloneable {

  /**
   * Shared by every subclass, so a Video and an ALC never get the same id; AtomicLong keeps ids
   * distinct across threads. The first id is 1.
   */
  private static final AtomicLong NEXT_ID = new AtomicLong();

  /**
   * Field initializers run on construction, not in clone, so a copy keeps this id.
   */
  private long id = NEXT_ID.incrementAndGet();
  private String uri;

  protected PSUWindowContent(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
      Integer locationX, Integer locationY, Boolean autoOn, String uri) {
    super(title, sizeWidth, sizeHeight, resizable, onTop, locationX, locationY, autoOn);
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  @Override
  public PSUWindowContent clone() {
    try {
      return (PSUWindowContent) super.clone();
    } catch (CloneNotSupportedException e) {
      // Unreachable while this class implements Cloneable.
      throw new AssertionError(e);
    }
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PSUWindowContent && ((PSUWindowContent) obj).id == id;
  }

  @Override
  public String toString() {
    return getTitle();
  }
}
