package fer.lss.lecto.model.psu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 
 * Class that serves as value holder of player setup.
 * 
 */
public class PlayerSetUp {

  /**
   * All state is static, so one setup is shared by the whole program and every caller sees the
   * same lists.
   */
  private static ContentChangeEvent cce;
  private static Navigation navigation;
  /**
   * Starts as an empty list, while cce and navigation start as null until init or
   * initWithDefaultValues runs.
   */
  private static List<Video> videos = new ArrayList<Video>();
  private static List<AdditionalLectureContent> alcs = new ArrayList<AdditionalLectureContent>();

  /**
   * Initialize PlayerSetup with empty values.
   */
  public static void init() {
    // Replaces the lists instead of clearing them, so lists obtained earlier from the getters keep
    // their old contents.
    videos = new ArrayList<Video>();
    // Empty objects are created so the XML writer finds a non-null cce and navigation.
    cce = new ContentChangeEvent();
    navigation = new Navigation();
    alcs = new ArrayList<AdditionalLectureContent>();
  }
  
  /**
   * Initialize PlayerSetup with default values.
   */
  public static void initWithDefaultValues()
  {
    videos = PSUDefaultValues.getDefaultVideos();
    alcs = PSUDefaultValues.getDefaultALCs();
    cce = PSUDefaultValues.getDefaultCCE();
    navigation = PSUDefaultValues.getDefaultNavigation();
  }

  /**
   * Method that removes identical Video object from the List
   * 
   * @param video
   */
  public static void removeVideo(Video video) {
    // Removes only the first element equal to the argument; nothing happens if none matches.
    videos.remove(video);
  }

  /**
   * Add a Video object to the List
   * 
   * @param video
   */
  public static void addVideo(Video video) {
    // Duplicates are allowed, and each copy becomes its own video element in the XML.
    videos.add(video);
  }

  /**
   * Update a Video object in the List
   * 
   * @param video
   */
  public static void updateVideo(Video video) {
    // The edited copy takes the place of its original, so the order in the written XML stays;
    // with no match it simply adds.
    int index = videos.indexOf(video);
    if (index >= 0) {
      videos.set(index, video);
    } else {
      videos.add(video);
    }
  }
  
  /**
   * Method that removes identical AdditionalLectureContent object from List
   * @param alc
   */
  public static void removeALC(AdditionalLectureContent alc) {
    alcs.remove(alc);
  }
  
  /**
   * Add a AdditionalLectureContent object to the List
   * @param alc
   */
  public static void addALC(AdditionalLectureContent alc) {
    alcs.add(alc);
  }
  
  /**
   * Update a AdditionalLectureContent object to the List
   * @param alc
   */
  public static void updateALC(AdditionalLectureContent alc) {
    // The edited copy takes the place of its original; with no match it simply adds.
    int index = alcs.indexOf(alc);
    if (index >= 0) {
      alcs.set(index, alc);
    } else {
      alcs.add(alc);
    }
  }

  /**
   * @return the videos
   */
  public static List<Video> getVideos() {
    // Returns the live list, so changes by the caller alter what is written to XML.
    return videos;
  }

  /**
   * @param videos the videos to set
   */
  public static void setVideos(List<Video> videos) {
    // Stores the given list itself; later changes to it by the caller show here, and null makes
    // removal, adding and writing fail.
    PlayerSetUp.videos = videos;
  }

  /**
   * @return the cce
   */
  public static ContentChangeEvent getCce() {
    return cce;
  }

  /**
   * @param cce the cce to set
   */
  public static void setCce(ContentChangeEvent cce) {
    PlayerSetUp.cce = cce;
  }

  /**
   * @return the navigation
   */
  public static Navigation getNavigation() {
    return navigation;
  }

  /**
   * @param navigation the navigation to set
   */
  public static void setNavigation(Navigation navigation) {
    PlayerSetUp.navigation = navigation;
  }

  /**
   * @return the alcs
   */
  public static List<AdditionalLectureContent> getAlcs() {
    return alcs;
  }

  /**
   * @param alcs the alcs to set
   */
  public static void setAlcs(List<AdditionalLectureContent> alcs) {
    PlayerSetUp.alcs = alcs;
  }

  /**
   * Method for taking Document object and its tree to create XML representation
   * of this Document object
   * 
   * @param file
   */
  public static void createXMLRepresentationToFileLocation(File file) {
    // Any failure, including a null field met while building, is passed to the caller as an
    // unchecked exception; the file may then be missing or left partly written.
    try {
      DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
      Document doc = docBuilder.newDocument();

      // Creating elements
      Element root = doc.createElement("psu");
      doc.appendChild(root);
      
      // Children are appended in this order: all videos, then cce, then navigation, then all alcs.
      appendVideos(doc, root);

      appendCCE(doc, root);
      
      appendNavigation(doc, root);
      
      appendALCs(doc, root);

      // transform
      TransformerFactory transfac = TransformerFactory.newInstance();
      Transformer trans = transfac.newTransformer();
      // The file holds only the element tree, with no leading XML declaration.
      trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      trans.setOutputProperty(OutputKeys.INDENT, "yes");

      // write xml tree to file
      StreamResult result = new StreamResult(file);
      DOMSource source = new DOMSource(doc);
      trans.transform(source, result);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Appending all AdditionalLectureContent objects to the root element
   * @param doc
   * @param root
   */
  private static void appendALCs(Document doc, Element root) {
    // An empty list writes no alc elements at all.
    for (AdditionalLectureContent alc : alcs) {
      Element alcElement = doc.createElement("alc");
      root.appendChild(alcElement);
      // window
      Element window = doc.createElement("window");
      alcElement.appendChild(window);
      // title
      Element title = doc.createElement("title");
      window.appendChild(title);
      // Each numeric and flag getter below has toString called on its result, so a null value
      // throws and aborts the whole write.
      Text titleText = doc.createTextNode(alc.getTitle());
      title.appendChild(titleText);
      // size
      Element size = doc.createElement("size");
      window.appendChild(size);
      // sizeWidth
      Element width = doc.createElement("width");
      size.appendChild(width);
      Text widthText = doc.createTextNode(alc.getSizeWidth().toString());
      width.appendChild(widthText);
      // sizeHeight
      Element height = doc.createElement("height");
      size.appendChild(height);
      Text heightText = doc.createTextNode(alc.getSizeHeight().toString());
      height.appendChild(heightText);
      // resizable
      Element resizable = doc.createElement("resizable");
      window.appendChild(resizable);
      Text resizableText = doc.createTextNode(alc.getResizable().toString());
      resizable.appendChild(resizableText);
      // ontop
      Element onTop = doc.createElement("ontop");
      window.appendChild(onTop);
      Text onTopText = doc.createTextNode(alc.getOnTop().toString());
      onTop.appendChild(onTopText);
      // location
      Element location = doc.createElement("location");
      window.appendChild(location);
      // locationX
      Element positionX = doc.createElement("positionX");
      location.appendChild(positionX);
      Text locationXText = doc.createTextNode(alc.getLocationX().toString());
      positionX.appendChild(locationXText);
      // locationY
      Element positionY = doc.createElement("positionY");
      location.appendChild(positionY);
      Text locationYText = doc.createTextNode(alc.getLocationY().toString());
      positionY.appendChild(locationYText);
      // autoOn
      Element autoOn = doc.createElement("autoOn");
      window.appendChild(autoOn);
      Text autoOnText = doc.createTextNode(alc.getAutoOn().toString());
      autoOn.appendChild(autoOnText);
      // uri
      Element uri = doc.createElement("uri");
      // The uri is a sibling of window, not a child of it.
      alcElement.appendChild(uri);
      Text uriText = doc.createTextNode(alc.getUri());
      uri.appendChild(uriText);
    }
  }

  /**
   * Appending Navigation object to the root element
   * @param doc
   * @param root
   */
  private static void appendNavigation(Document doc, Element root) {
    // Always writes exactly one navigation element, and fails if navigation is null.
    Element navigation = doc.createElement("navigation");
    root.appendChild(navigation);
    // window
    Element window = doc.createElement("window");
    navigation.appendChild(window);
    // title
    Element title = doc.createElement("title");
    window.appendChild(title);
    Text titleText = doc.createTextNode(getNavigation().getTitle());
    title.appendChild(titleText);
    // size
    Element size = doc.createElement("size");
    window.appendChild(size);
    // sizeWidth
    Element width = doc.createElement("width");
    size.appendChild(width);
    Text widthText = doc.createTextNode(getNavigation().getSizeWidth()
        .toString());
    width.appendChild(widthText);
    // sizeHeight
    Element height = doc.createElement("height");
    size.appendChild(height);
    Text heightText = doc.createTextNode(getNavigation().getSizeHeight()
        .toString());
    height.appendChild(heightText);
    // resizable
    Element resizable = doc.createElement("resizable");
    window.appendChild(resizable);
    Text resizableText = doc.createTextNode(getNavigation().getResizable()
        .toString());
    resizable.appendChild(resizableText);
    // ontop
    Element onTop = doc.createElement("ontop");
    window.appendChild(onTop);
    Text onTopText = doc.createTextNode(getNavigation().getOnTop().toString());
    onTop.appendChild(onTopText);
    // location
    Element location = doc.createElement("location");
    window.appendChild(location);
    // locationX
    Element positionX = doc.createElement("positionX");
    location.appendChild(positionX);
    Text locationXText = doc.createTextNode(getNavigation().getLocationX()
        .toString());
    positionX.appendChild(locationXText);
    // locationY
    Element positionY = doc.createElement("positionY");
    location.appendChild(positionY);
    Text locationYText = doc.createTextNode(getNavigation().getLocationY()
        .toString());
    positionY.appendChild(locationYText);
    // autoOn
    Element autoOn = doc.createElement("autoOn");
    window.appendChild(autoOn);
    Text autoOnText = doc.createTextNode(getNavigation().getAutoOn()
        .toString());
    autoOn.appendChild(autoOnText);
  }

  /**
   * Appending CCE object to the root element
   * @param doc
   * @param root
   */
  private static void appendCCE(Document doc, Element root) {
    // Always writes exactly one cce element, and fails if cce is null.
    Element cce = doc.createElement("cce");
    root.appendChild(cce);
    // uri
    Element uri = doc.createElement("uri");
    cce.appendChild(uri);
    Text uriText = doc.createTextNode(getCce().getUri());
    uri.appendChild(uriText);
  }

  /**
   * Appending all Video objects to the root element
   * @param doc
   * @param root
   */
  private static void appendVideos(Document doc, Element root) {
    // Videos are written in list order; an empty list writes no video elements.
    for (Video video : videos) {
      Element videoElement = doc.createElement("video");
      root.appendChild(videoElement);
      // window
      Element window = doc.createElement("window");
      videoElement.appendChild(window);
      // title
      Element title = doc.createElement("title");
      window.appendChild(title);
      Text titleText = doc.createTextNode(video.getTitle());
      title.appendChild(titleText);
      // size
      Element size = doc.createElement("size");
      window.appendChild(size);
      // sizeWidth
      Element width = doc.createElement("width");
      size.appendChild(width);
      Text widthText = doc.createTextNode(video.getSizeWidth().toString());
      width.appendChild(widthText);
      // sizeHeight
      Element height = doc.createElement("height");
      size.appendChild(height);
      Text heightText = doc.createTextNode(video.getSizeHeight().toString());
      height.appendChild(heightText);
      // resizable
      Element resizable = doc.createElement("resizable");
      window.appendChild(resizable);
      Text resizableText = doc.createTextNode(video.getResizable().toString());
      resizable.appendChild(resizableText);
      // ontop
      Element onTop = doc.createElement("ontop");
      window.appendChild(onTop);
      Text onTopText = doc.createTextNode(video.getOnTop().toString());
      onTop.appendChild(onTopText);
      // location
      Element location = doc.createElement("location");
      window.appendChild(location);
      // locationX
      Element positionX = doc.createElement("positionX");
      location.appendChild(positionX);
      Text locationXText = doc.createTextNode(video.getLocationX().toString());
      positionX.appendChild(locationXText);
      // locationY
      Element positionY = doc.createElement("positionY");
      location.appendChild(positionY);
      Text locationYText = doc.createTextNode(video.getLocationY().toString());
      positionY.appendChild(locationYText);
      // autoOn
      Element autoOn = doc.createElement("autoOn");
      window.appendChild(autoOn);
      Text autoOnText = doc.createTextNode(video.getAutoOn().toString());
      autoOn.appendChild(autoOnText);
      // uri
      Element uri = doc.createElement("uri");
      // The uri is a sibling of window, not a child of it.
      videoElement.appendChild(uri);
      Text uriText = doc.createTextNode(video.getUri());
      uri.appendChild(uriText);
    }
  }
}
