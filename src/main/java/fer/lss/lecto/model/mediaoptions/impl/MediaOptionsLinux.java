package fer.lss.lecto.model.mediaoptions.impl;

import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.mediaoptions.VideoDevice;

/**
 * Media options for Linux, it represents values that will be used in
 * streaming encoding capture.
 * 
 * Fields are assigned directly, you need to make sure while developing that
 * all is initialized correctly
 * 
 */
public class MediaOptionsLinux extends MediaOptions {

  /**
   * Leaves every field at its default, so each option must be assigned before capture is started.
   */
  public MediaOptionsLinux() {
  }

  /**
   * Values are stored as given; nothing is parsed, checked or defaulted here, so null or malformed
   * strings reach the encoder unchanged.
   */
  public MediaOptionsLinux(VideoDevice videoInput, String videoCodec,
      String vbCamera, String fpsCamera, AudioDevice audioInput, String ab,
      String vbScreen, String fpsScreen, String cachingScreen,
      String fileName, String fileFullPath, String resolution, String audioCodec,
      String container, String samplingRate, String crf, String preset) {

    // Devices go through the inherited setters while the codec, rate and file values are written
    // straight to fields.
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
    this.preset = preset;

  }
}
