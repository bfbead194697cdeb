package fer.lss.lecto.model.psu;

/**
 * The navigation window of the player set-up: title, size, position and flags.
 */
public class Navigation extends PSUWindow {

  public Navigation() {
    // Empty title, zero size and position, all flags false; as a plain PSUWindow it has no URI or
    // id.
    this("", 0, 0, false, false, 0, 0, false);
  }

  public Navigation(String title, Integer sizeWidth, Integer sizeHeight, Boolean resizable, Boolean onTop,
      Integer locationX, Integer locationY, Boolean autoOn) {
    super(title, sizeWidth, sizeHeight, resizable, onTop, locationX, locationY, autoOn);
  }
}
