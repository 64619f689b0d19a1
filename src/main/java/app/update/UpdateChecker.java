/*
 * Checks a remote version server on a background thread and turns its XML reply into messages for
 * the splash screen. The caller sets appId, storeName and handler, then starts a thread on
 * fetchTask; fetchVersionXml requests the XML and hands the parsed document to
 * parseVersionDocument. That method fills the shared fields notices, dbInfo, bannerNodes and
 * updateRequired and signals each through deliverResult, which posts a numbered message to the
 * handler, with message 3 sent last on both the success and failure paths. NoticeHandler, running
 * on the thread that created it, reads those fields to show a notice dialog or to move on to the
 * main screen.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import app.dialog.NegativeButtonListener;
import app.dialog.PositiveButtonListener;

import com.calvaria.ybmecc.SplashActivity;
import com.calvaria.ybmecc.SplashUpdateCallback;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateChecker {
  public Context context;
  public UpdateListener listener;
  public Handler handler;
  /**
   * Notice ids in priority order: when several notices survive filtering, only the one whose id
   * comes first here is delivered, so "0004" wins over "0002".
   */
  public String[] noticeCodes = { "0004", "0003", "0006", "0005", "0002" };
  public String appId = null;
  public String storeName = null;
  public String platform = "0003";

  /**
   * Set by parseVersionDocument from the app version comparison; notices 0005 and 0006 are kept
   * only while it is true.
   */
  public boolean updateRequired = false;
  public NodeList bannerNodes = null;
  /**
   * Written on the fetch thread just before the matching handler message is posted; NoticeHandler
   * reads notices for message 0.
   */
  public ArrayList<String> notices = null;
  public ArrayList<String> dbInfo = null;

  public Thread thread;
  /**
   * Body of the background thread: any failure in fetching or parsing still sends message 3, so
   * the splash screen moves on instead of waiting.
   */
  public Runnable fetchTask = new Runnable()
  {
    public void run()
    {
      try
      {
        UpdateChecker.fetchVersionXml(UpdateChecker.this);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        UpdateChecker.this.deliverResult(null, 3);
      }
    }
  };

  /**
   * Builds the query from appId, storeName and platform, then makes up to three requests, stopping
   * at the first HTTP 200 reply; an unset appId or storeName goes into the query as the text null.
   */
  public static void fetchVersionXml(UpdateChecker updateChecker)
          throws Exception
  {
    String[] methods = { "POST", "PUT", "DELETE" };

    StringBuilder query = new StringBuilder("?appid=").append(updateChecker.appId)
            .append("&store=").append(updateChecker.storeName)
            .append("&platform=").append(updateChecker.platform);

    // The system property "update.url" points the check at another version server.
    String url = System.getProperty("update.url", "https://updates.example/mobile/version/version_chk.asp") + query;

    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    // Stays false when no attempt got 200, which leads to the exception below.
    boolean connected = false;
    connection.setDefaultUseCaches(false);
    for (int i = 0; i < methods.length; i++)
    {
      String method = methods[0];
      if (i > 0) {
        // A connection that has been answered can't be set up again: retry on a new one.
        connection.disconnect();
        connection = (HttpURLConnection)new URL(url).openConnection();
      }
      connection.setRequestMethod(method);
      // Methods other than GET are sent with an empty body, opened and closed at once.
      if (!methods[i].equals("GET"))
      {
        connection.setDoOutput(true);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
      }
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        connected = true;
        break;
      }
    }

    InputStream inputStream = null;
    if (connected)
    {
      inputStream = connection.getInputStream();
    }
    if (inputStream == null) {
      connection.disconnect();
      throw new Exception("통신오류");
    }
    // Any parse error, including one raised inside parseVersionDocument, is rethrown as a plain
    // Exception, which fetchTask answers with message 3.
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(inputStream);
      updateChecker.parseVersionDocument(doc);
    } catch (Exception exception) {
      exception.printStackTrace();
      throw new Exception("파싱 오류");
    }
    connection.disconnect();
  }

  /**
   * Reads the reply in four steps: notices after the OS and app version checks, the source
   * database entry, banners, and last the done signal. Each step that yields data posts its own
   * message and then pauses a second, so the handler receives 0, 1, 2 and 3 in that order when all
   * are present.
   */
  public final void parseVersionDocument(Document document) {
    // noti_info 태그
    NodeList notiInfos = document.getElementsByTagName("noti_info");
    ArrayList<Node> notiNodes = null;
    // No noti_info elements means no notice, and the OS and app version checks are skipped.
    if(notiInfos.getLength() == 0 ) {
      notiNodes = null;
    }else{
      notiNodes = new ArrayList<Node>();
      NodeList osverMins = document.getElementsByTagName("osver_min");
      boolean osAvailable = true;
      // Only the first osver_min is read; an empty value leaves osAvailable true, while a value of
      // 26 on a device with SDK_INT 24 makes it false.
      String osverMin = osverMins.item(0).getTextContent();
      if(!osverMin.equals("")) {
        int minimumVersion = Integer.parseInt(osverMin);
        int version = Build.VERSION.SDK_INT; // 현재 안드로이드 버전
        if (version >= minimumVersion) {
          osAvailable = true;
        }
        else {
          osAvailable = false;
        }
      }
      if (!osAvailable) {
        // This runs on the fetch thread, so the toast is shown through the main-thread handler.
        this.handler.post(new Runnable() {
          public void run() {
            Toast.makeText(UpdateChecker.this.context, "최신버전의 운영체제를 사용하셔야 모든 기능을 사용하실 수 있습니다.", Toast.LENGTH_LONG).show();
          }
        });
        // On an older OS all notices are dropped and only the toast is shown.
        notiNodes = null;
      } else {
        int code = 0;
        int vers = 0;
        try {
          PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
          code = packageInfo.versionCode;
          String version = packageInfo.versionName;
          NodeList appvers = document.getElementsByTagName("appver");
          String appver = appvers.item(0).getTextContent();

          // A dotted appver such as 2.1.3 is compared with versionName through Version; a plain
          // number such as 15 is compared with versionCode, so versionCode 12 marks an update as
          // required.
          if (appver.contains(".")) {
            Version appVersion = new Version(version);
            Version remoteVers = new Version(appver);

            // compareTo returns only -1, 0 or 1, so -1 means the installed version is older.
            if (appVersion.compareTo(remoteVers) == -1) {
              this.updateRequired = true;
            }
            else if (appVersion.compareTo(remoteVers) == 1) {
              this.updateRequired = false;
            }
            else {
              this.updateRequired = false;
            }
          }
          else {
            vers = Integer.parseInt(appver);
            if (code < vers) {
              this.updateRequired = true;
            }
            else {
              this.updateRequired = false;
            }
          }
        }
        catch (Exception exception) {
          exception.printStackTrace();
          // A failure before vers is read leaves it 0, so updateRequired ends false; a non-numeric
          // versionName or appver makes Version or parseInt throw and lands here too.
          if (code < vers) {
            this.updateRequired = true;
          } else {
            this.updateRequired = false;
          }
        }
        // Without a required update, notices 0005 and 0006 are left out; with one, any notice with
        // a non-empty id is kept.
        if (!this.updateRequired) {
          for (int i = 0; i < notiInfos.getLength(); i++) {
            Element notiInfo = (Element)notiInfos.item(i);
            NodeList noticeids = notiInfo.getElementsByTagName("noticeid");
            String noticeid = noticeids.item(0).getTextContent();
            if (
                    (!noticeid.equals("0005")) &&
                            (!noticeid.equals("0006")) ) {
              notiNodes.add(notiInfo);
            }
          }
        } else {
          for (int i = 0; i < notiInfos.getLength(); i++) {
            Element notiInfo = (Element)notiInfos.item(i);
            NodeList noticeids = notiInfo.getElementsByTagName("noticeid");
            String noticeid = noticeids.item(0).getTextContent();
            if (!noticeid.equals("")) {
              notiNodes.add(notiInfo);
            }
          }
        }
        // An empty list becomes null, so the priority selection below is skipped.
        if (notiNodes.size() == 0) {
          notiNodes = null;
        }
      }
    }
    ArrayList<Node> notice = new ArrayList<>();
    if (notiNodes != null) {
      // Walks the priority list and keeps, for each code, the last matching notice, so the
      // resulting list is in priority order.
      for (int i = 0; i < this.noticeCodes.length; i++) {
        String noticeCode = this.noticeCodes[i];
        Node foundNode = null;

        for (int j = 0; j < notiNodes.size(); j++) {
          Node xmlNode = notiNodes.get(j);
          Element element = (Element)xmlNode;
          String code = element
                  .getElementsByTagName("noticeid")
                  .item(0).getTextContent();

          if (code.equals(noticeCode))
            if (code.length() != 0) {
              foundNode = xmlNode;
            }
        }
        if (foundNode != null) {
          notice.add(foundNode);
        }
      }
    }

    if (notice.isEmpty()) {
      notice = null;
    }

    if (notice != null) {
      ArrayList<String> noticeInfos = new ArrayList<String>();

      // Only the first, highest-priority notice is sent, as the pair [id, message] in notices.
      Node node = notice.get(0);
      Element element = (Element)node;
      String code = element.getElementsByTagName("noticeid")
              .item(0).getTextContent();
      String message = element
              .getElementsByTagName("message")
              .item(0).getTextContent();

      noticeInfos.add(0, code);
      noticeInfos.add(1, message);

      deliverResult(noticeInfos, 0);
    }

    // source_db 태그
    NodeList sources = document.getElementsByTagName("source_db");
    NodeList versions = document.getElementsByTagName("version");

    // The source entry is skipped when there is no source_db element or when the first version
    // element anywhere in the document is empty.
    if (sources.getLength() == 0 || versions.item(0).getTextContent().length() == 0) {
      sources = null;
    }

    if (sources != null) {
      ArrayList<String> sourceInfos = new ArrayList<String>();

      // Only the first source_db is read; its version and url become dbInfo and message 1.
      Node node = sources.item(0);
      Element element = (Element)node;
      String version = element
              .getElementsByTagName("version")
              .item(0)
              .getTextContent();
      String url = element
              .getElementsByTagName("url")
              .item(0)
              .getTextContent();

      sourceInfos.add(0, version);
      sourceInfos.add(1, url);

      deliverResult(sourceInfos, 1);
    }

    // banner 태그
    NodeList banners = document.getElementsByTagName("banner");
    NodeList bannerIds = document.getElementsByTagName("bannerid");

    if (banners.getLength() == 0 || bannerIds.item(0).getTextContent().length() == 0) {
        banners = null;
    }

    // Banners are kept as the raw node list in bannerNodes and announced with message 2, followed
    // by the same one-second pause deliverResult uses.
    if (banners != null) {
      try {
        this.bannerNodes = banners;
        this.handler.sendEmptyMessage(2);
        Thread.sleep(1000L);
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // Sent in every case as the last step, so the handler knows the check has ended.
    deliverResult(null, 3);
  }

  /**
   * Stores info in the field for its type and posts the type as the message number: 0 sets
   * notices, 1 sets dbInfo, 3 sends only the done signal, and any other type posts nothing. The
   * one-second sleep after each post runs on the calling fetch thread and spaces the messages out.
   */
  public final void deliverResult(ArrayList<String> info, int type) {
    try {
      if (type == 0) {
        this.notices = info;
        this.handler.sendEmptyMessage(0);
      } else if (type == 1) {
        this.dbInfo = info;
        this.handler.sendEmptyMessage(1);
      } else if (type == 3) {
        this.handler.sendEmptyMessage(3);
      }
      Thread.sleep(1000L);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * handler, appId and storeName are not set here; the caller must assign handler before the
   * thread starts, because parsing posts through it.
   */
  public UpdateChecker(Context context, UpdateListener listener) {
      this.context = context;
      this.listener = listener;
  }

  /**
   * Dotted numeric version such as 1.2.10; the constructor rejects null and any text with letters,
   * empty parts, or a leading or trailing dot.
   */
  public class Version
          implements Comparable<Version>
  {
    public String versionString;

    public Version(String version)
    {
      if (version == null) {
        throw new IllegalArgumentException("Version can not be null");
      }
      if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
        throw new IllegalArgumentException("Invalid version format");
      }
      this.versionString = version;
    }

    /**
     * Equal whenever compareTo gives 0, so 1.0 equals 1.
     */
    public boolean equals(Object other)
    {
      if (this == other) {
        return true;
      }
      if (other == null) {
        return false;
      }
      if (Version.class != other.getClass()) {
        return false;
      }

      return compareTo((Version)other) == 0;
    }

    /**
     * Compares part by part as integers and pads the shorter version with zeros: 1.2 against 1.10
     * gives -1 because 2 < 10, and 1.0 against 1 gives 0. A null argument counts as smaller.
     */
    public int compareTo(Version other) {
      if (other == null) { return 1; }

      String[] thisParts = this.versionString.split("\\.");
      String[] otherParts = other.versionString.split("\\.");

      int length = Math.max(thisParts.length, otherParts.length);
      for (int i = 0; i < length; i++) {
        int thisEach = 0;
        int otherEach = 0;

        if (i < thisParts.length) { thisEach = Integer.parseInt(thisParts[i]); }
        if (i < otherParts.length) { otherEach = Integer.parseInt(otherParts[i]); }

        if (thisEach < otherEach) { return -1; }
        else if (thisEach > otherEach) { return 1; }
      }
      return 0;
    }
  }

  /**
   * Runs on the looper of the thread that created it and reads the fields the fetch thread filled
   * before each message.
   */
  public class NoticeHandler extends Handler
  {
    public void handleMessage(Message message)
    {
      super.handleMessage(message);
      switch (message.what) {
        case 0:

          ArrayList<String> noticeInfo = UpdateChecker.this.notices;
          HashMap buttonParams = new HashMap();

          // Parsed as an int, so "0004" becomes 4 and selects its case below.
          int noticeId = Integer.parseInt(noticeInfo.get(0));
          String noticeMsg = noticeInfo.get(1);

          String posiBtn = "";
          String negaBtn = "";
          String posiAction = "";
          String negaAction = "";
          // Ids 4 and 3 get only a negative button with the finish action; 6 gets only a positive
          // button with the store action; 5 gets both, positive store and negative next; 2 and any
          // other id get only a positive button with the next action.
          switch(noticeId){
            case 4:
            case 3:
              posiBtn = "";
              negaBtn = "확인";
              posiAction = "";
              negaAction = "finish";
              break;
            case 6:
              posiBtn = "확인";
              negaBtn = "";
              posiAction = "store";
              negaAction = "";
              break;
            case 5:
              negaBtn = "취소";
              posiAction = "store";
              posiBtn = "확인";
              negaAction = "next";
              break;
            case 2:
            default:
              posiAction = "next";
              negaAction = "";
              posiBtn = "확인";
              negaBtn = "";
          }

          buttonParams.put("noticeMsg", noticeMsg);
          buttonParams.put("posiBtn", posiBtn);
          buttonParams.put("negaBtn", negaBtn);
          buttonParams.put("posiAction", posiAction);
          buttonParams.put("negaAction", negaAction);

          SplashUpdateCallback callback = (SplashUpdateCallback)UpdateChecker.this.listener;
          // Storing the builder on the activity also tells message 3 that a dialog is up, so the
          // main screen is not opened automatically.
          callback.activity.alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(callback.activity, android.R.style.Theme_Holo_Light_Dialog));

          // Not cancelable, so the user has to press one of the buttons.
          callback.activity.alertBuilder.setCancelable(false);
          callback.activity.alertBuilder.setMessage((CharSequence)buttonParams.get("noticeMsg"));

          // An empty label leaves that button off the dialog.
          if (!buttonParams.get("posiBtn").equals("")) {
            callback.activity.alertBuilder.setPositiveButton(
                    (CharSequence)buttonParams.get("posiBtn"),
                    new PositiveButtonListener(callback, buttonParams));
          }
          if (!buttonParams.get("negaBtn").equals("")) {
            callback.activity.alertBuilder.setNegativeButton(
                    (CharSequence)buttonParams.get("negaBtn"),
                    new NegativeButtonListener(callback, buttonParams));
          }
          callback.activity.alertBuilder.show();

          break;
        case 1:
          // 처리 없음
          break;
        case 3:
          SplashActivity activity = ((SplashUpdateCallback) UpdateChecker.this.listener).activity;
          // Moves on to MainActivity after splashDelay only when no notice dialog was built;
          // otherwise the dialog's buttons decide.
          if (activity.alertBuilder == null) {
            activity.finishHandler.sendEmptyMessageDelayed(0, activity.splashDelay);
          }
          break;
        case 2:
          // 처리 없음
          break;
      }
    }
  }

  /**
   * Marker type; NoticeHandler casts it to SplashUpdateCallback to reach the activity.
   */
  public interface UpdateListener {}
}
