package fer.lss.lecto.model.psu;

/**
 * A video window of the player set-up: title, size, position, flags and the video's URI.
 */
public class Video extends PSUWindowContent {

  public Video(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
      Integer locationX, Integer locationY, Boolean autoOn, String uri) {
    super(title, sizeWidth, sizeHeight, resizable, onTop, locationX, locationY, autoOn, uri);
  }

  @Override
  public Video clone() {
    // As in AdditionalLectureContent: the cast holds, and the copy equals the original by id.
    return (Video) super.clone();
  }
}
