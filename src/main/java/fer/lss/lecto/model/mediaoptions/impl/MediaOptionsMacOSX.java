package fer.lss.lecto.model.mediaoptions.impl;

import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.mediaoptions.VideoDevice;

/**
 * Media options for Mac OS X, it represents values that will be used in
 * streaming encoding capture.
 * 
 * Fields are assigned directly, you need to make sure while developing that
 * all is initialized correctly
 * 
 */
public class MediaOptionsMacOSX extends MediaOptions {

  /**
   * Leaves every field at its default, so each option must be assigned before capture is started.
   */
  public MediaOptionsMacOSX() {
  }

  /**
   * Takes no preset argument, so the preset field is never set by this constructor, unlike the
   * Linux and Windows variants.
   */
  public MediaOptionsMacOSX(
      // common
      VideoDevice videoInput, String videoCodec, String vbCamera,
      String fpsCamera, AudioDevice audioInput,

      // audio
      String ab,

      // video screen
      String vbScreen, String fpsScreen, String cachingScreen,

      // file
      String fileName, String fileFullPath,

      // post process
      String resolution, String audioCodec, String container,

      // post process additional
      String samplingRate, String crf) {

    // Devices go through the inherited setters; all other values are stored as given without
    // checks.
    setAudioInput(audioInput);
    setVideoInput(videoInput);

    this.videoCodec = videoCodec;
    this.fileName = fileName;
    this.fileFullPath = fileFullPath;

    this.vbCamera = vbCamera;
    this.fpsCamera = fpsCamera;

    this.ab = ab;

    this.vbScreen = vbScreen;
    this.fpsScreen = fpsScreen;
    this.cachingScreen = cachingScreen;
    this.samplingRate = samplingRate;
    this.crf = crf;

    this.resolution = resolution;
    this.audioCodec = audioCodec;
    this.container = container;
  }
}
