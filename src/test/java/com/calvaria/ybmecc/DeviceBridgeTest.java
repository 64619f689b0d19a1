/*
 * Drives the eccDeviceApi bridge object taken from the main WebView's registered JavaScript
 * interfaces. Robolectric shadows supply two cameras, a camcorder profile and microphone data. The
 * camera test walks one cycle: showing the view, opening the front camera when its surface
 * appears, recording into a swapped-in DeviceSession, stopping and hiding. The audio test reads a
 * timed source and checks the returned PCM. Bridge methods run on the test thread, and idle runs
 * the main-looper work they post.
 */
package com.calvaria.ybmecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls to eccDeviceApi. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {

  static MainActivity.DeviceBridge bridge(MainActivity main) {
    // A different registration name or type makes this cast or the calls on the bridge fail.
    return (MainActivity.DeviceBridge) shadowOf(main.mainWebView).getJavascriptInterface("eccDeviceApi");
  }

  static void idle() {
    // Runs every task already queued on the paused main looper, which is when posted view changes
    // take effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The device's session while recording; Robolectric's session can't abort captures. */
  static class DeviceSession extends CameraCaptureSession {
    /**
     * Records which teardown calls stopping the recording made; the camera test requires all
     * three.
     */
    boolean stopped, aborted, closed;
    public void stopRepeating() { stopped = true; }
    public void abortCaptures() { aborted = true; }
    public void close() { closed = true; }
    /**
     * The remaining overrides only satisfy the abstract class; capture and repeating calls report
     * sequence id 0.
     */
    public CameraDevice getDevice() { return null; }
    public void prepare(Surface surface) { }
    public void prepare(int maxCount, Surface surface) { }
    public void tearDown(Surface surface) { }
    public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { }
    public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
    public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
    public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
    public boolean isReprocessable() { return false; }
    public Surface getInputSurface() { return null; }
  }

  static CameraCharacteristics camera(int facing) {
    // Each camera gets a facing and a stream map with a single 640x480 output, the size
    // CameraSurfaceListener then stores as previewSize.
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
    shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
    return characteristics;
  }

  @Test
  public void cameraShowsRecordsVideoAndHides() throws Exception {
    CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    // Back is id 0 and front is id 1, so the later check that id 1 opened shows the front lens won
    // over the first id.
    shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
    shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    // Registers a 480p camcorder profile for camera 0 for the recording step.
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
        ShadowCamcorderProfile.createProfile(0, 0, 2, 1, 0, 0, 720, 480, 0, 128000, 1, 44100));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.DeviceBridge bridge = bridge(main);

    // The page lays out 1280x800; the device's WebView, which has no size here, shows it at half size.
    ReflectionHelpers.setField(main.mainWebView, "mRight", 640);
    ReflectionHelpers.setField(main.mainWebView, "mBottom", 400);
    // A non-numeric left edge makes showCamera return false.
    assertFalse(bridge.showCamera("left", "120", "320", "240", false));
    assertTrue(bridge.showCamera("100", "120", "320", "240", false));
    idle();
    TextureView view = main.cameraTextureView;
    assertEquals(View.VISIBLE, view.getVisibility());
    ConstraintLayout.LayoutParams place = (ConstraintLayout.LayoutParams) view.getLayoutParams();
    // Halving alone would give 50, 60, 160 and 120, so the exact conversion in showCamera fixes
    // these numbers, and any change to it fails here.
    assertArrayEquals(new int[] {51, 59, 161, 122}, new int[] {place.leftMargin, place.topMargin, place.width, place.height});

    // The device makes the view's surface: the front camera opens and its session repeats the request.
    SurfaceTexture surface = new SurfaceTexture(0);
    view.setSurfaceTexture(surface);
    // Invoked by hand with the surface; CameraSurfaceListener does not use the width and height
    // passed.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 321, 244);
    // Idling runs the camera open callback and the session configuration that follows it.
    idle();
    assertEquals("1", main.cameraDevice.getId());
    assertEquals(new Size(640, 480), main.previewSize);
    assertNotNull(main.captureSession);

    // The recorder writes the video file; stopping returns it in base64, deletes it and rebuilds the preview.
    DeviceSession recording = new DeviceSession();
    // Swapped in before starting, so the stop path calls stopRepeating, abortCaptures and close on
    // an object that records them.
    main.captureSession = recording;
    assertTrue(bridge.startVideoRecord());
    File video = main.videoFile;
    // The test writes these eight bytes as the recorder's output; exactly these must come back
    // encoded.
    Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    assertEquals(Base64.encodeToString(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, Base64.NO_WRAP), bridge.stopVideoRecord());
    assertFalse(video.exists());
    assertTrue(recording.stopped && recording.aborted && recording.closed);
    idle();
    // After idling, a fresh session replaces the closed one, which shows the preview was rebuilt.
    assertTrue(main.captureSession != null && main.captureSession != recording);
    assertEquals(View.GONE, view.getVisibility());

    // A recording whose file can't be read gives the page null.
    main.captureSession = new DeviceSession();
    assertNull(bridge.stopVideoRecord());

    assertTrue(bridge.showCamera("100", "120", "320", "240", false));
    idle();
    // hideCamera answers true at once; the view only turns GONE after the looper is idled.
    assertTrue(bridge.hideCamera());
    idle();
    assertEquals(View.GONE, main.cameraTextureView.getVisibility());
  }

  @Test
  public void audioRecordReturnsPcmAndToken() throws Exception {
    final byte[] sound = {1, 2, 3, 4};
    final int[] delivered = {0};
    // Each read fills only the first four bytes of the requested range; the rest keeps whatever
    // the buffer held.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // As a microphone does, it takes the time of the samples asked for: 16-bit mono at 16 kHz.
        try {
          // At 16 kHz, 16-bit mono, is 32,000 bytes a second, or 32 bytes per ms; a 2048-byte read
          // therefore sleeps 64 ms.
          Thread.sleep(sizeInBytes / 32);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        System.arraycopy(sound, 0, audioData, offsetInBytes, sound.length);
        // Counts every byte handed out, so the test can require the returned PCM to be exactly
        // this long, with nothing lost at stop.
        delivered[0] += sizeInBytes;
        return sizeInBytes;
      }
    });
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.DeviceBridge bridge = bridge(main);
    assertTrue(bridge.startAudioRecord());
    File audio = new File(main.getFilesDir(), "AUDIO.pcm");
    // Waits up to 250 x 20 ms, five seconds, for the writer to put its first bytes in AUDIO.pcm.
    for (int i = 0; i < 250 && audio.length() == 0; i++) {
      Thread.sleep(20);
    }
    byte[] pcm = Base64.decode(bridge.stopAudioRecord(), Base64.NO_WRAP);
    // Stopping waits for the writer: everything the microphone gave is in the answer.
    assertTrue(pcm.length >= 2048 && pcm.length == delivered[0]);
    // The first read's leading bytes are the source's four-byte pattern.
    assertArrayEquals(sound, Arrays.copyOf(pcm, 4));
    // Stopping deletes the PCM file after reading it.
    assertFalse(audio.exists());

    // token is a static on MainActivity, also written by TokenListener; sendToken returns whatever
    // it holds.
    MainActivity.token = "token-1";
    assertEquals("token-1", bridge.sendToken());
  }
}
