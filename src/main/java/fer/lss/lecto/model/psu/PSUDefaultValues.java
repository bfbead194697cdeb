/*
 * Builds sample player-setup entries with fixed titles, window sizes, positions, flags and URIs.
 * Every getter constructs new objects on each call, so a caller can change what it gets without
 * touching later results. PlayerSetUp.initWithDefaultValues takes its lists, content change event
 * and navigation from here.
 */
package fer.lss.lecto.model.psu;

import java.util.ArrayList;
import java.util.List;

/**
 * Class contains all default values of every PlayerSetUp
 * 
 */
public class PSUDefaultValues {
  public static ContentChangeEvent getDefaultCCE() {
    ContentChangeEvent cce = new ContentChangeEvent("http://domain.com/lecture.cce.xml");
    return cce;
  }

  public static Navigation getDefaultNavigation() {
    Navigation navigation = new Navigation("Lecture navigation", 220, 150, true, true, 20, 480, true);
    return navigation;
  }

  /**
   * Two separate objects with the same values go into a new ArrayList, which callers can add to or
   * remove from freely.
   */
  public static List<Video> getDefaultVideos() {
    Video video1 = new Video("Lecture video", 400, 350, true, true, 20, 90, true, "http://domain.com/video.flv");
    Video video2 = new Video("Lecture video", 400, 350, true, true, 20, 90, true, "http://domain.com/video.flv");
    List<Video> videos = new ArrayList<Video>();
    videos.add(video1);
    videos.add(video2);
    return videos;
  }
  
  public static List<AdditionalLectureContent> getDefaultALCs()
  {
    AdditionalLectureContent alc = new AdditionalLectureContent("Quiz", 320, 310, true, true, 450, 90, true, "http://domain.com/Questions.alc");
    List<AdditionalLectureContent> alcs = new ArrayList<AdditionalLectureContent>();
    alcs.add(alc);
    return alcs;
  }

  /**
   * Holds the same values as each entry of getDefaultVideos, returned as a single object.
   */
  public static Video getDefaultVideo() {
    Video video = new Video("Lecture video", 400, 350, true, true, 20, 90, true, "http://domain.com/video.flv");
    return video;
  }
  
  /**
   * Differs from the entry in getDefaultALCs only in its title.
   */
  public static AdditionalLectureContent getDefaultALC()
  {
    AdditionalLectureContent alc = new AdditionalLectureContent("ALC", 320, 310, true, true, 450, 90, true, "http://domain.com/Questions.alc");
    return alc;
  }
}
