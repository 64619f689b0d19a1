/*
 * Hosts a stack of WebViews showing a learning site and adds native features that its pages call
 * through a JavaScript bridge. These features are a camera preview placed over a page region,
 * video recording by a MediaRecorder fed from a Camera2 session, and raw PCM audio recording
 * returned as Base64. Page loads decide navigation-bar visibility and screen orientation, and
 * custom URL schemes are handed to other apps, the store or the print service. webViews holds the
 * main WebView first and each window a page opens after it, and its last entry is treated as the
 * current page. Bridge calls reach the UI through uiHandler messages 1 (hide camera), 2 (place and
 * show camera) and 4 (load start page).
 */
package com.calvaria.ybmecc;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.dialog.BackClickListener;
import app.dialog.BadgeClickListener;
import app.dialog.CameraSessionCallback;
import app.dialog.CameraSurfaceListener;
import app.dialog.HomeClickListener;
import app.dialog.NextClickListener;
import app.dialog.SeedClickListener;
import app.dialog.StudyClickListener;
import app.root.RootChecker;

import com.ybmsisa.ybmecc.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/* 자바 스크립트 인터페이스, 웹 소스에서 native 함수를 불러오기 위한 인터페이스 */
	public class DeviceBridge{

		/* 카메라를 숨기는 경우 */
		@JavascriptInterface
		public boolean hideCamera()
		{
			// CAMERA 해제, 카메라 뷰 숨김
			cameraDevice.close();
			// Message 1 makes uiHandler set the camera view to GONE, and the empty-string payload
			// is ignored.
			sendUiMessage(1, "");

			// 성공 여부를 반환
			return true;
		}

		/* 카메라를 보여주는 경우 */
		@JavascriptInterface
		public boolean showCamera(final String x, final String y, final String w, final String h, final Boolean b)
		{
			// Stays true unless parsing, JSON building or recorder creation throws;
			// setupTextureView runs later on the UI thread, so its failures are not reflected in
			// this result.
			boolean result = true;

			try {
				// Posted rather than run inline because it changes the view hierarchy; it may run
				// after the rest of this method has already returned.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupTextureView(MainActivity.this);
					}
				});

				// x, y, w, h 값 변수로 파싱
				int curPosX = (Integer.parseInt(x) - 4);
				// The fixed offsets here are adjusted again by the +6 in uiHandler case 2, e.g. a
				// page x of 100 is sent as 96 and read back as 102; a non-numeric string throws
				// NumberFormatException and makes the call return false.
				int curPosY = (Integer.parseInt(y) - 8);
				int curWidth = (Integer.parseInt(w) - 5);
				int curHeight = (Integer.parseInt(h) - 2);

				// 화면 정보 가져오기
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// 카메라 뷰 위치 정보 JSONObject 객체로 저장
				JSONObject viewportMeta = new JSONObject();
				// These four keys must match the ones uiHandler case 2 reads back after turning
				// msg.obj into a string.
				viewportMeta.put("x", curPosX);
				viewportMeta.put("y", curPosY);
				viewportMeta.put("w", curWidth);
				viewportMeta.put("h", curHeight);

				// Media 녹화기 선언
				if(mediaRecorder == null) {
					// Created once and reused; prepareVideoRecorder configures it when
					// restartCameraPreview builds a session, and stopVideoRecord resets it after
					// each take.
					mediaRecorder = new MediaRecorder();
				}

				// message : 1 => 카메라 숨김, 2 => 카메라 표시
				sendUiMessage(2, viewportMeta);

			} catch (Exception e) {
				logDebug(e);
				result = false;
			}

			return result;
		}

		/* 녹음을 시작하는 경우 */
		@JavascriptInterface
		public boolean startAudioRecord()
		{
			boolean result = true;

			// createAudioRecord returns null when no setting initializes, in which case
			// startRecording throws a NullPointerException that is caught here so the call returns
			// false.
			try {
				// 녹음용 객체를 생성
				audioRecord = createAudioRecord(MainActivity.this);

				// 녹음시작
				audioRecord.startRecording();
				// The flag must be set before the thread starts, because writeAudioToFile loops
				// only while it stays true.
				audioRunning = true;
				audioThread = new Thread(new Runnable() {
					@Override
					public void run() {
						writeAudioToFile(MainActivity.this);
					}
				}, "AudioRecorder Thread");
				audioThread.start();
			} catch (Exception e) {
				logDebug(e);
				result = false;
			}

			// 성공 여부를 반환
			return result;
		}

		/* 동영상을 촬영하는 경우 */
		@JavascriptInterface
		public boolean startVideoRecord() {

			boolean result = true;

			try {
				// 시작!
				recording = true;
				// start needs the prepare done by prepareVideoRecorder inside
				// restartCameraPreview; if showCamera never ran, mediaRecorder is null and this
				// returns false, with recording already set to true.
				mediaRecorder.start();

			} catch (Exception e) {
				logDebug(e);
				result = false;
			}

			// 성공 여부를 반환
			return result;
		}

		/* 녹음을 중지하는 경우 */
		@JavascriptInterface
		public String stopAudioRecord() throws IOException {
			// 선언부
			String audioBase64String;
			File audioFile;

			// 실제로 있으니까 오디오 녹음을 중지함
			if (audioRecord != null) {
				// Stop and release come only after the join, so the writer thread's last read is
				// made on a recorder that is still live; nulling both fields makes a second call
				// skip this block and only read whatever file exists.
				audioRunning = false;
				// 기록 스레드가 마지막 데이터를 쓰고 파일을 닫을 때까지 기다림
				try {
					audioThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				audioThread = null;
			}

			// 녹음 파일
			audioFile = new File(MainActivity.appContext.getFilesDir(), "AUDIO.pcm");

			// 재생 Bytes 크기
			int audioBytes = (int) audioFile.length();

			// 바이너리 데이타
			byte[] byteData = new byte[audioBytes];

			// The whole file is held in one array sized from its length; at 16 kHz, 16-bit mono
			// the file grows 32,000 bytes per second, so 60 seconds gives 1,920,000 bytes, plus
			// the same again as Base64 text.
			try {
				FileInputStream in = new FileInputStream(audioFile);
				in.read(byteData);
				in.close();
			} catch (FileNotFoundException e) {
				// A missing file has length 0, so byteData is empty and the method returns an
				// empty string.
				e.printStackTrace();
			}

			// 버퍼를 만들자
			int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// 플레이어 생성
			AudioTrack audioTr = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

			// 녹음된 데이터를 플레이어에 기록 (재생하지 않는 트랙이므로 기다리지 않음)
			audioTr.write(byteData, 0, audioBytes, AudioTrack.WRITE_NON_BLOCKING);
			audioTr.release();

			// Base64 인코딩
			audioBase64String = Base64.encodeToString(byteData, Base64.NO_WRAP);

			// 녹음 파일 삭제
			audioFile.delete();

			// The result is headerless PCM bytes as Base64 with no line breaks, e.g. every 3 bytes
			// become 4 characters.
			return audioBase64String;
		}

		/* 녹화를 중지(촬영 포함)한 경우 */
		@JavascriptInterface
		public String stopVideoRecord() {

			// 변수를 초기화
			byte[] encodedData = null;
			ByteArrayOutputStream bos = null;

			// 녹화된 동영상 파일
			File videoFile = new File(MainActivity.this.videoFile.getAbsolutePath());

			// 녹화상태 변수를 내리고, mediaRecorderPrepared 상태도 변화시키자
			recording = false;
			// Clearing mediaRecorderPrepared lets the prepareVideoRecorder call inside
			// restartCameraPreview configure the reset recorder again with a new timestamped file.
			mediaRecorderPrepared = false;

			// 카메라캡처 중지
			try {
				// The repeating request targets the recorder's surface, so capture stops before
				// the recorder does; reset returns the recorder to the idle state that
				// prepareVideoRecorder's setters need.
				captureSession.stopRepeating();
				captureSession.abortCaptures();
				mediaRecorder.stop();
				mediaRecorder.reset();

				// 카메라 프리뷰 세션을 다시 구성
				restartCameraPreview(MainActivity.this);

				// CAMERA 뷰 숨김
				sendUiMessage(1, "");

			} catch (CameraAccessException e) {
				e.printStackTrace();
			}

			// 동영상 파일을 읽고, Bytes 단위로 처리
			try
			{
				InputStream inputStream = new FileInputStream(videoFile);
				bos = new ByteArrayOutputStream();

				// Copies the file in 11,264-byte chunks; at the 2,000,000 bit/s video rate set in
				// prepareVideoRecorder, each second of video is about 250,000 bytes held in
				// memory.
				byte[] buffer = new byte[11 * 1024];
				int size = 0;
				while( (size = inputStream.read(buffer)) != -1 )
					bos.write(buffer, 0, size);
				inputStream.close();

				// The file is deleted only after a full read; on an IOException encodedData stays
				// null and the file is kept.
				encodedData = bos.toByteArray();

				// 동영상 파일 삭제
				videoFile.delete();

			} catch(IOException e) {
				e.printStackTrace();
			}

			// 파일을 읽지 못했으면 null을 돌려준다
			if (encodedData == null) {
				return null;
			}

			// Base64로 Encoding하여 Binary 인식이 되게 하자.
			String videoBase64String = Base64.encodeToString(encodedData, Base64.NO_WRAP);
			logDebug(videoBase64String);
			return videoBase64String;
		}

		/* 로그인 토큰을 건네 주는 경우 */
		@JavascriptInterface
		public String sendToken() {
			// Returns the static token field, which starts as an empty string and is shared by
			// every activity instance.
			return token;
		}
	}

	/* 페이지 이동에 따라 화면 구성과 외부 앱 호출을 처리 */
	public class PageClient extends WebViewClient {

		@Override
		public void onPageFinished(final WebView view, final String url) {

			// With child windows open the back arrow is always highlighted, because back then
			// closes the top window in onBackPressed; forward reflects only the topmost WebView.
			backImage.setSelected(webViews.size() == 1 ? webViews.get(0).canGoBack() : true);
			nextImage.setSelected(webViews.get(webViews.size() - 1).canGoForward());
			Uri nowUri = Uri.parse(url);
			String domain = nowUri.getHost();
			String path = nowUri.getPath();

			// Hosts are matched with contains, so any host name that includes either string, such
			// as a longer subdomain, takes this branch.
			if (domain != null && (domain.contains("learning.study-site.example") || domain.contains("tst.dev-vendor.example"))) {
				// 리포트 페이지가 아니면 navibar를 숨기고 가로 화면으로 고정
				if (!path.contains("/ecc/report/level")) {
					navibar.setVisibility(View.GONE);

					// 센서 회전은 인식하되, 세로 모드로 돌아가진 않게
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

					// 키보드는 항상 숨긴 상태로 시작
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				} else {
					navibar.setVisibility(View.VISIBLE);
					// UNSPECIFIED hands orientation back to the system, undoing the landscape lock
					// set for learning pages.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}

			} else {
				navibar.setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uriHideReferer = request.getUrl();
			final String urlHideReferer = uriHideReferer.toString();
			final String scheme = uriHideReferer.getScheme();
			final String host = uriHideReferer.getHost();

			if (scheme.equals("intent")
					|| scheme.equals("wooripay")) {
				try {
					Intent intent = Intent.parseUri(urlHideReferer, Intent.URI_INTENT_SCHEME);
					startActivity(browsableOnly(intent));
				} catch (Exception e) {
					e.printStackTrace();
					String[] uriParts = urlHideReferer.split(";");
					for (int i = 0; i < uriParts.length; i++) {
						if (uriParts[i].startsWith("package=")) {
							String pkgID = uriParts[i].replace("package=", "");

							// 앱이 없으면 마켓으로 이동
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							marketIntent.setData(Uri.parse("http://market.android.com/details?id=" + pkgID));
							startActivity(marketIntent);
							return true;
						}
					}
				}

				// Returns true even when no package part is found, so the WebView never tries to
				// load these URIs itself.
				return true;
			} else if (scheme.equals("ispmobile")) {
				// If parsing or launching fails, a fixed store listing is opened instead.
				try {
					Intent intent = Intent.parseUri(urlHideReferer, Intent.URI_INTENT_SCHEME);
					startActivity(browsableOnly(intent));
				} catch (Exception e) {
					e.printStackTrace();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					marketIntent.setData(Uri.parse("http://market.android.com/details?id=kvp.jjy.MispAndroid320"));
					startActivity(marketIntent);
				}

				return true;
			} else if (scheme.equals("market")) {
				// Store links use the same browsable-only launch; a parse failure is only logged,
				// and the load is still consumed.
				try {
					Intent intent = Intent.parseUri(urlHideReferer, Intent.URI_INTENT_SCHEME);
					startActivity(browsableOnly(intent));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				return true;

			} else if (scheme.equals("MobileXPay-transfer")) {
				// The app with this package id is checked first: if it is missing, a dialog offers
				// a download page in the current WebView, otherwise the URI is opened as a plain
				// VIEW intent.
				boolean isAppInstalled = isPackageInstalled(MainActivity.this.getApplicationContext(), "kvp.jjy.MispAndroid320");
				if (!isAppInstalled) {
					DialogInterface.OnClickListener installDialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
						}
					};

					DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("확인버튼을 누르시면 구글플레이로 이동합니다.");
					builder.setPositiveButton("확인", installDialogListener);
					builder.setNegativeButton("취소", cancelDialogListener);
					builder.show();

					return true;

				} else {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(urlHideReferer));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// EXTRA_APPLICATION_ID identifies this app to the activity that receives the
					// link.
					intent.putExtra(Browser.EXTRA_APPLICATION_ID,
							getPackageName());

					try {
						MainActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException exception) {
						// Returning false lets the WebView try to load the URI itself when no
						// activity can handle it.
						return false;
					}
					return true;
				}
			} else if (scheme.toLowerCase().equals("eccprint")) {
				printWebView(MainActivity.this, view);
				return true;
			}

			return super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The URL from the launch intent is loaded once, at the first page start in whichever
			// WebView starts first, and is then cleared so later page starts do not load it again.
			if (!TextUtils.isEmpty(pendingUrl)) {
				view.loadUrl(pendingUrl);
				pendingUrl = "";
			}
		}
	}

	/**
	 * Creates and removes stacked child windows, and serves the file chooser and permission
	 * requests for each WebView.
	 */
	public class ChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Pushed before the child exists; onCloseWindow and the child-closing branch of
			// onBackPressed pop it to restore the orientation the opener had.
			savedOrientations.add(getRequestedOrientation());

			WebView childView = new WebView(MainActivity.this);

			// settings
			childView.setLayoutParams(mainWebView.getLayoutParams());
			// configureWebView appends the child to webViews, which makes it the current page for
			// back handling, the forward arrow and onNewIntent.
			configureWebView(childView);

			// show the keyboard when new dialog opens
			((InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(childView, 0);

			// connect
			((ViewGroup) mainWebView.getParent()).addView(childView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// The last saved orientation is restored whichever window closes, which matches
			// windows closing in the reverse of the order they opened.
			window.destroy();
			setRequestedOrientation(savedOrientations.get(savedOrientations.size() - 1));
			savedOrientations.remove(savedOrientations.size() - 1);
			((ViewGroup) mainWebView.getParent()).removeView(window);
			webViews.remove(window);
			// The bar stays visible until a later onPageFinished on a learning page hides it
			// again.
			navibar.setVisibility(View.VISIBLE);
		}

		// 파일 업로드를 처리하기 위한 오버라이드 메소드
		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
			// 결과를 돌려줄 콜백 저장
			filePathCallback = filePath;

			// onActivityResult 요청 코드
			int uploadType = 2000;
			// The request code 2000 must match the one onActivityResult checks.
			Intent iImageCapture = null;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*"); // 다양하게 설정 가능
			List<Intent> intentList = new ArrayList<>();
			iImageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// Create the File where the photo should go
			File photoFile = null;
			try {
				// If the temp file cannot be created, the camera option is dropped and only the
				// gallery picker is offered.
				photoFile = createImageFile();
			} catch (IOException ex) {
				Toast.makeText(MainActivity.this, "이미지 처리 오류! 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
				iImageCapture = null;
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					cameraImageUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", photoFile);
				} else {
					cameraImageUri = Uri.fromFile(photoFile);
				}
				// cameraImageUri is kept because the camera app writes to this URI and may return
				// no data, in which case onActivityResult supplies it.
				iImageCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				iImageCapture.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}

			intentList.add(i);
			if (iImageCapture != null) {
				intentList.add(iImageCapture);
			}

			Intent chooserIntent = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				// remove(0) makes the picker the chooser's main intent and leaves the camera
				// intent, if any, for EXTRA_INITIAL_INTENTS.
				chooserIntent = Intent.createChooser(intentList.remove(0), "사진 가져올 방법을 선택하세요.");
			}
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
			startActivityForResult(chooserIntent, uploadType);
			return true;
		}

		// 학습 사이트(와 개발 서버) 페이지의 권한 요청만 허용
		@Override
		public void onPermissionRequest(PermissionRequest request) {
			String host = request.getOrigin().getHost();
			// The suffix check includes the leading dot, so any subdomain is granted but the bare
			// domain is not; the development host must match exactly, and a null host or any other
			// origin is denied.
			if (host != null && (host.endsWith(".study-site.example") || host.equals("tst.dev-vendor.example"))) {
				request.grant(request.getResources());
			} else {
				request.deny();
			}
		}

		// 카메라 촬영 이미지를 저장할 임시 파일을 생성하기 위한 메소드
		public File createImageFile() throws IOException {
			// Create an image file name
			String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
			// createTempFile adds a random part after the timestamped prefix, so two calls in the
			// same second still get different files.
			File image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

			return image;
		}
	}

	/**
	 * Static, so its value is shared by every instance of the activity.
	 */
	public static String token = "";

	// 파일 경로 접근용 앱 컨텍스트
	public static Context appContext;

	public WebView mainWebView;

	/* Audio 관련 파라메터 SampleRate, format, channel */
	public int audioSampleRate;
	/**
	 * These three fields record the setting createAudioRecord chose.
	 */
	public short audioFormat;
	public short channelConfig;

	/* video Media Recorder 선언부 */
	public MediaRecorder mediaRecorder;
	public File videoFile;
	/**
	 * Index 0 is always mainWebView, added in onCreate, and the last entry is the window the user
	 * currently sees.
	 */
	public ArrayList<WebView> webViews;
	/**
	 * Holds one orientation for each child window opened through onCreateWindow.
	 */
	public ArrayList<Integer> savedOrientations;
	public ConstraintLayout navibar;
	public LinearLayout homeLayout;
	public LinearLayout backLayout;
	public LinearLayout nextLayout;
	public LinearLayout seedLayout;
	public LinearLayout badgeLayout;
	public Button studyButton;
	public ImageView backImage;
	public ImageView nextImage;
	/**
	 * Holds the file chooser callback until onActivityResult hands it a Uri[] or null.
	 */
	public ValueCallback filePathCallback;

	/* 카메라로 촬영한 이미지 Uri */
	public Uri cameraImageUri;

	/* Camera related member */
	public TextureView cameraTextureView;
	/**
	 * Closed by hideCamera and onBackPressed, and read by restartCameraPreview to build capture
	 * requests.
	 */
	public CameraDevice cameraDevice;
	public Size previewSize;
	public CaptureRequest.Builder captureRequestBuilder;
	public CameraCaptureSession captureSession;

	/* 녹화 상태와 녹화기 준비 상태 */
	public boolean recording;
	/**
	 * Guards prepareVideoRecorder so the recorder is configured and prepared at most once per
	 * take.
	 */
	public boolean mediaRecorderPrepared = false;

	/* check best sampling rate */
	public final int[] sampleRates = new int[]{16000};
	public final short[] audioFormats = new short[]{AudioFormat.ENCODING_PCM_16BIT};
	public final short[] channelConfigs = new short[]{AudioFormat.CHANNEL_IN_MONO};

	/* AudioRecord object 생성 */
	public AudioRecord audioRecord = null;
	public Thread audioThread = null;
	/**
	 * The writer thread loops while this flag is true, and stopAudioRecord clears it.
	 */
	public boolean audioRunning = false;

	/* 뒤로 하기를 한번 더 누르면 종료되는 부분 */
	public long lastBackPressTime = 0;
	public Toast exitToast;

	public String pendingUrl = "";

	/* Handler 정의 */
	public final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:      // 카메라 숨김
					cameraTextureView.setVisibility(View.GONE);
					break;
				case 2:      // 카메라 표시
					Object viewportMeta = msg.obj;

					int nowHeight = mainWebView.getHeight();
					int nowWidth = mainWebView.getWidth();

					logDebug(nowWidth, nowHeight);
					Log.d("width", String.valueOf(nowWidth));
					Log.d("height", String.valueOf(nowHeight));

					// 웹 페이지 기준 화면 1280x800 좌표를 WebView 크기에 맞춰 TextureView 좌표로 변환
					float coverAreaWidth = 1280.0f;
					float coverAreaHeight = 800.0f;

					// 웹 페이지 기준 값
					float clientWidth = 0;
					float clientHeight = 0;
					float clientDifWidth = 0;
					float clientDifHeight = 0;

					try {
						JSONObject viewportObject = new JSONObject(viewportMeta.toString());
						// The +6 adjusts the offsets applied in showCamera; a JSONException leaves
						// all four values at 0, which gives a zero-size view at the centering
						// offset.
						clientWidth = Integer.parseInt(viewportObject.get("w").toString()) + 6;
						clientHeight = Integer.parseInt(viewportObject.get("h").toString()) + 6;
						clientDifWidth = Integer.parseInt(viewportObject.get("x").toString()) + 6;
						clientDifHeight = Integer.parseInt(viewportObject.get("y").toString()) + 6;

					} catch (JSONException ex) {
						logDebug(ex);
					}

					float widthScale = coverAreaWidth / nowWidth;
					float heightScale = coverAreaHeight / nowHeight;
					float viewportScale;
					float offsetX = 0;
					float offsetY = 0;

					// Page coordinates assume a 1280x800 layout, and the larger ratio decides the
					// fit, e.g. a 1920x1080 WebView gives 0.667 and 0.741, so the scale is 0.741
					// and offsetX is (1920 - 1728) * 0.5 = 96; a page x of 102 then becomes a left
					// margin of round(102 / 0.741 + 96) = 234.
					if (widthScale > heightScale) {
						// 가로 기준, 남는 세로 공간의 절반만큼 아래로 이동
						viewportScale = widthScale;
						offsetY = (float) ((nowHeight - coverAreaHeight / viewportScale) * 0.5);
					} else {
						// 세로 기준, 남는 가로 공간의 절반만큼 오른쪽으로 이동
						viewportScale = heightScale;
						offsetX = (float) ((nowWidth - coverAreaWidth / viewportScale) * 0.5);
					}

					// layout Params 를 가져와 위치 바인딩
					ConstraintLayout.LayoutParams cameraTextureStyle = (ConstraintLayout.LayoutParams) cameraTextureView.getLayoutParams();

					// 카메라가 parent 기준 좌상단에 붙도록 함
					cameraTextureStyle.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
					cameraTextureStyle.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;

					Display display = getWindowManager().getDefaultDisplay();
					// Margins are page coordinates divided by the scale plus the centering offset;
					// width and height are set only for rotations 0 and 90, and other rotations
					// keep the previous size.
					cameraTextureStyle.leftMargin = Math.round(clientDifWidth / viewportScale + offsetX);
					cameraTextureStyle.topMargin = Math.round(clientDifHeight / viewportScale + offsetY);

					// ROTATION_0: default position
					if (display.getRotation() == Surface.ROTATION_0) {
						// actual value in mobile size
						cameraTextureStyle.width = Math.round(clientWidth / viewportScale);
						cameraTextureStyle.height = Math.round(clientHeight / viewportScale);
					}

					// ROTATION_90
					if (display.getRotation() == Surface.ROTATION_90) {
						cameraTextureStyle.width = Math.round(clientWidth / viewportScale);
						cameraTextureStyle.height = Math.round(clientHeight / viewportScale);

						// 회전된 프리뷰의 비율 보정
						float viewScaleX = (clientWidth / clientHeight) * cameraTextureStyle.width / cameraTextureStyle.height;
						float viewScaleY = 1;
						Matrix matrix = new Matrix();
						PointF scaleFactor = new PointF(viewScaleY, viewScaleX);

						// 스케일링은 중점 찍기 방식
						matrix.preScale(scaleFactor.x, scaleFactor.y, cameraTextureStyle.width / 2.0f, cameraTextureStyle.height / 2.0f);
						matrix.postRotate(-90.0f, cameraTextureStyle.width / 2.0f, cameraTextureStyle.height / 2.0f);
						cameraTextureView.setTransform(matrix);
					}

					cameraTextureView.setLayoutParams(cameraTextureStyle);
					cameraTextureView.setVisibility(View.VISIBLE);
					break;
				// Loads the same start URL as onCreate into mainWebView, not into the topmost
				// window.
				case 4:
					mainWebView.loadUrl("https://www.study-site.example/learning/info");
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// KEEP_SCREEN_ON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		navibar = findViewById(R.id.navibar);
		homeLayout = findViewById(R.id.layout_home);
		backLayout = findViewById(R.id.layout_back);
		nextLayout = findViewById(R.id.layout_next);
		seedLayout = findViewById(R.id.layout_seed);
		badgeLayout = findViewById(R.id.layout_badge);
		studyButton = findViewById(R.id.btnStudy);
		backImage = findViewById(R.id.image_back);
		nextImage = findViewById(R.id.image_next);

		// home click listener
		homeLayout.setOnClickListener(new HomeClickListener(this));

		// back click listener
		backLayout.setOnClickListener(new BackClickListener(this));

		// next click listener
		nextLayout.setOnClickListener(new NextClickListener(this));

		// seed click listener
		seedLayout.setOnClickListener(new SeedClickListener(this));

		// badge click listener
		badgeLayout.setOnClickListener(new BadgeClickListener(this));

		// study click listener
		studyButton.setOnClickListener(new StudyClickListener(this));

		// intent로 전달된 url
		if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
			pendingUrl = getIntent().getStringExtra("url");
		}

		// 새 창 WebView 관리용
		webViews = new ArrayList<WebView>();
		savedOrientations = new ArrayList<Integer>();

		// main WebView 설정
		mainWebView = this.findViewById(R.id.webview);
		configureWebView(mainWebView);

		// 임시 캐쉬를 날린다.
		mainWebView.clearCache(true);
		mainWebView.loadUrl("https://www.study-site.example/learning/info");

		// Only the first activity instance sets it, so later instances reuse that application
		// context.
		if (appContext == null) appContext = this.getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume; confirming the dialog kills the process, and show is skipped
		// while the activity is finishing.
		if (RootChecker.isDeviceRooted()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("운영체제 변조 검출");
			alertDialog.setMessage("안전한 학습 및 고객님의 정보보호를 위해 순정상태 운영체제를 탑재한 단말기에 한해 서비스 이용이 가능합니다.");

			// 확인 버튼을 누르면 앱 종료
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};

			alertDialog.setPositiveButton("확인", onClick);

			if (!isFinishing())
				alertDialog.show();
		}
	}

	/**
	 * Destroys and detaches every child window from the end down to index 1, so mainWebView stays;
	 * walking backward keeps the remaining indexes valid as entries are removed, and
	 * savedOrientations and the navigation bar are left unchanged.
	 */
	public static void closeExtraWebViews(MainActivity activity) {
		if (activity.webViews.size() != 1) {
			for (int i = activity.webViews.size() - 1; i > 0; i--) {
				activity.webViews.get(i).destroy();
				((ViewGroup) activity.mainWebView.getParent()).removeView(activity.webViews.get(i));
				activity.webViews.remove(i);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The check looks at the full URL, so a match anywhere in it, path or query included,
		// makes back do nothing.
		WebView webView = webViews.get(webViews.size() - 1);
		// 에듀 페이지에서는 뒤로가기를 처리하지 않음
		if (webView.getUrl() != null && (webView.getUrl().contains("learning.study-site.example") || webView.getUrl().contains("tst.dev-vendor.example"))) {
			return;
		}

		// 카메라가 켜져있을 때, 카메라를 닫음
		if (cameraTextureView != null && cameraTextureView.getVisibility() == View.VISIBLE) {
			cameraDevice.close();
			sendUiMessage(1, "");
		}

		if (webView.canGoBack()) {
			webView.goBack();
		} else if (webViews.size() > 1) {
			setRequestedOrientation(savedOrientations.get(savedOrientations.size() - 1));
			savedOrientations.remove(savedOrientations.size() - 1);
			((ViewGroup) mainWebView.getParent()).removeView(webView);
			webView.destroy();
			webViews.remove(webView);
			navibar.setVisibility(View.VISIBLE);

		} else {
			// lastBackPressTime starts at 0, so the first press always shows the toast; e.g. a
			// second press 1,500 ms later finishes the activity, while one 2,500 ms later shows
			// the toast again.
			if (System.currentTimeMillis() > lastBackPressTime + 2000) {
				lastBackPressTime = System.currentTimeMillis();
				exitToast = Toast.makeText(this, "\'뒤로\'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
				exitToast.show();
			} else {
				finish();
				exitToast.cancel();
			}
		}
	}

	/**
	 * Every WebView, main and child, gets the same clients, bridge and settings here and is
	 * appended to webViews, and callers rely on that append.
	 */
	public final void configureWebView(final WebView webView) {
		webViews.add(webView);

		// WebViewClient 지정
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient());
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {
				String fileName = url.substring(url.lastIndexOf("/") + 1);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

				request.setMimeType(mimetype);
				request.addRequestHeader("User-Agent", userAgent);
				request.setDescription("다운로드 중입니다.");
				request.allowScanningByMediaScanner();

				// 알림 띄우기
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
				// Toasts need the UI thread, so this one is posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "다운로드가 진행됩니다.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		// Each WebView gets its own bridge object, but all of them act on the same activity
		// fields.
		webView.addJavascriptInterface(new DeviceBridge(), "eccDeviceApi");

		// 웹뷰 설정
		WebSettings webSettings = webView.getSettings();
		// No caching, and pages may open windows by script, which is what reaches
		// ChromeClient.onCreateWindow.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setTextZoom(100);

		// 앱 식별용 User-Agent 태그 추가
		String defaultUserAgent = webSettings.getUserAgentString();
		defaultUserAgent += " LearnAppHybrid";
		webSettings.setUserAgentString(defaultUserAgent);
	}

	/**
	 * Message.obtain takes a pooled message, and sending it to uiHandler lets any thread ask the
	 * main thread to change the camera view.
	 */
	public void sendUiMessage(int what, Object value) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = value;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Returns without action until the camera is open, the texture is available and previewSize is
	 * set; any old session is closed first, because a camera device runs only one capture session
	 * at a time.
	 */
	public static void restartCameraPreview(MainActivity activity) {
		if (activity.cameraDevice == null || !activity.cameraTextureView.isAvailable() || activity.previewSize == null) {
			return;
		}

		try {
			// 기존 카메라 캡처 세션을 닫는다
			if (null != activity.captureSession) {
				activity.captureSession.close();
				activity.captureSession = null;
			}

			// 녹화기 준비
			activity.prepareVideoRecorder();

			// 프리뷰용 SurfaceTexture
			SurfaceTexture texture = activity.cameraTextureView.getSurfaceTexture();

			// 버퍼 크기는 프리뷰 크기
			int width = activity.previewSize.getWidth();
			int height = activity.previewSize.getHeight();
			texture.setDefaultBufferSize(width, height);

			// 캡처 리퀘스트 빌더
			activity.captureRequestBuilder = activity.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

			// 프리뷰용 Surface
			List<Surface> surfaces = new ArrayList<Surface>();
			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			activity.captureRequestBuilder.addTarget(previewSurface);

			// 녹화용 Surface
			Surface recorderSurface = activity.mediaRecorder.getSurface();
			surfaces.add(recorderSurface);
			activity.captureRequestBuilder.addTarget(recorderSurface);

			// 세션 다시 설정
			// Session callbacks come through the main thread's handler.
			activity.cameraDevice.createCaptureSession(surfaces, new CameraSessionCallback(activity), activity.uiHandler);

		} catch (Exception e) {
			// Any failure, including an IOException from prepare, is only logged and leaves
			// captureSession null.
			logDebug(e);
		}
	}

	/**
	 * Runs on the audio thread and overwrites AUDIO.pcm at each recording; each pass writes 2,048
	 * bytes, which is 1,024 16-bit samples or 64 ms at 16 kHz.
	 */
	public static void writeAudioToFile(MainActivity activity) {
		FileOutputStream fos = null;
		short[] audioShortDatas = new short[1024];
		byte[] audioBytes;
		int bufferReadResult = 1024;

		// 저장 경로는 앱의 files 디렉터리
		File pcmFile = new File(MainActivity.appContext.getFilesDir(), "AUDIO.pcm");

		// 파일 스트림 확보
		try {
			fos = new FileOutputStream(pcmFile);
			while (activity.audioRunning) {
				audioBytes = new byte[bufferReadResult * 2]; //short타입으로 바이트변환을해야한다.
				for (int i = 0; i < bufferReadResult; i++) //처리는 Short단위로 처리하되
				{
					audioBytes[i * 2] = (byte) (audioShortDatas[i] & 0x00ff);
					audioBytes[i * 2 + 1] = (byte) (audioShortDatas[i] >> 8);
					audioShortDatas[i] = 0;
				}
				// read blocks until audio is available, which paces the loop to the recording
				// speed.
				activity.audioRecord.read(audioBytes, 0, audioBytes.length); //녹음 데이터를 읽는다.
				fos.write(audioBytes, 0, audioBytes.length);
			}
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the package manager reports the name as unknown.
	 */
	public static boolean isPackageInstalled(Context mContext, String pkgName) {
		try {
			mContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	// 링크로는 브라우저에서 열 수 있는 화면만, 지정된 컴포넌트 없이 연다
	public static Intent browsableOnly(Intent intent) {
		// With no component or selector, the system resolves the intent only by its action, data
		// and categories, so a link cannot name a specific activity to open.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		return intent;
	}

	/**
	 * Tries each rate, format and channel combination in order and returns the first AudioRecord
	 * that reaches STATE_INITIALIZED, recording the chosen values on the activity; returns null
	 * when none does.
	 */
	public static AudioRecord createAudioRecord(MainActivity activity) {
		for (int sampleRate : activity.sampleRates) {
			for (short audioFormat : activity.audioFormats) {
				for (short channelConfig : activity.channelConfigs) {
					try {
						int minBufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
						if (minBufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE) {
							activity.audioSampleRate = sampleRate;
							activity.audioFormat = audioFormat;
							activity.channelConfig = channelConfig;
							AudioRecord result = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
									activity.audioSampleRate, activity.channelConfig, activity.audioFormat, minBufferSizeInBytes);
							if (result.getState() == AudioRecord.STATE_INITIALIZED) {
								return result;
							}
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	public static void setupTextureView(MainActivity activity) {
		// The layout's placeholder view gives the parent and layout params, and each call swaps
		// the previous camera view for a new TextureView with its own SurfaceTexture.
		TextureView tv = activity.findViewById(R.id.texture);
		ViewGroup parent = (ViewGroup) tv.getParent();
		// 이전에 붙인 카메라 뷰는 떼어 낸다
		parent.removeView(activity.cameraTextureView);
		activity.cameraTextureView = new TextureView(activity);
		activity.cameraTextureView.setLayoutParams(tv.getLayoutParams());

		parent.addView(activity.cameraTextureView);

		//camera_view 에 Surface Texture 를 추가함. (잊지말고 manifest 에 카메라 권한 추가)
		activity.cameraTextureView.setSurfaceTextureListener(new CameraSurfaceListener(activity));
	}

	/**
	 * Sends the page to the system print service as a job named after the app, with default print
	 * attributes.
	 */
	public static void printWebView(MainActivity activity, WebView webView) {
		PrintManager printManager = (PrintManager) activity.getSystemService(PRINT_SERVICE);

		// Get a print adapter instance
		String jobName = activity.getString(R.string.app_name) + " Document";

		// Create a print job with name and adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
	}

	/**
	 * With two or more arguments each one is logged as its own line under the tag "LOG"; otherwise
	 * only the first is logged.
	 */
	public static void logDebug(Object... arguments) {
		if (arguments != null && arguments.length > 1) {
			for (int i = 0; i < arguments.length; i++) {
				Log.d("LOG", String.valueOf(arguments[i]));
			}
		} else {
			Log.d("LOG", arguments != null ? String.valueOf(arguments[0]) : null);
		}
	}

	/**
	 * MediaRecorder needs this order: sources before the output format, the format before size,
	 * encoders and rates, and prepare last; the output goes to a timestamped file in the app's
	 * files directory.
	 */
	public final void prepareVideoRecorder() throws IOException {
		if (!mediaRecorderPrepared) {
			mediaRecorderPrepared = true;
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			videoFile = new File(getFilesDir().getPath() + File.separator + "VIDEO" + "_" + timeStamp + ".mp4");
			mediaRecorder.setOutputFile(videoFile.getAbsolutePath());

			// 480P 프로파일 기준으로 크기와 오디오 설정
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

			// 기본 고정 또는 프리셋으로 세팅
			mediaRecorder.setVideoFrameRate(24);
			mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
			mediaRecorder.setVideoEncodingBitRate(2_000_000);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
			mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
			mediaRecorder.prepare();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera app may return no data URI, so cameraImageUri is used instead; the callback
		// is cleared after one value, and on cancel it gets null so the WebView can open another
		// chooser.
		if (requestCode == 2000) {
			if (resultCode == Activity.RESULT_OK) {
				if (filePathCallback == null) {
					return;
				}
				if (data == null) {
					data = new Intent();
				}
				if (data.getData() == null) {
					data.setData(cameraImageUri);
				}

				filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				filePathCallback = null;
			} else {
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Loads the intent's URL in the topmost WebView only when its page is not on a learning
		// host; a WebView with no URL gives the string "null", whose host is null, so it loads.
		WebView webView = webViews.get(webViews.size() - 1);
		Uri nowUri = Uri.parse(String.valueOf(webView.getUrl()));
		String domain = nowUri.getHost();
		if (domain == null || (!domain.contains("learning.study-site.example") && !domain.contains("tst.dev-vendor.example"))) {
			String url = intent.getStringExtra("url");
			if (!TextUtils.isEmpty(url)) {
				webView.loadUrl(url);
			}
		}
	}
}
