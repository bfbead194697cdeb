package fer.lss.lecto.model.psu;

/**
 * The content change event (CCE) file of the player set-up, given by its URI.
 */
public class ContentChangeEvent {

  private String uri;

  public ContentChangeEvent() {
    // Starts with an empty URI rather than null.
    this("");
  }

  public ContentChangeEvent(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }
}
