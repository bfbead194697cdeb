package fer.lss.lecto.model.psu;

/**
 * An additional lecture content (ALC) window of the player set-up, e.g. a quiz: title, size, position, flags and its URI.
 */
public class AdditionalLectureContent extends PSUWindowContent {

  public AdditionalLectureContent(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
      Integer locationX, Integer locationY, Boolean autoOn, String uri) {
    super(title, sizeWidth, sizeHeight, resizable, onTop, locationX, locationY, autoOn, uri);
  }

  @Override
  public AdditionalLectureContent clone() {
    // The cast holds because Object.clone keeps the runtime class; the copy keeps the id, so it
    // equals this entry.
    return (AdditionalLectureContent) super.clone();
  }
}
