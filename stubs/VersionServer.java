// Stand-in for the app's version server (updates.example, which can't be reached here). It answers
// the app's version check, /mobile/version/version_chk.asp?appid=..&store=..&platform=.., with the
// matching <app> record of DATAFILE, read anew on each request, and with 404 for an app it has no
// record of. Needs only the JDK: java stubs/VersionServer.java PORT DATAFILE (PORT 0 takes a free one).
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionServer {
  public static void main(String[] args) throws Exception {
    File dataFile = new File(args[1]);
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/mobile/version/version_chk.asp", exchange -> {
      Map<String, String> query = new HashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
        String[] keyValue = pair.split("=", 2);
        query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
      }
      exchange.getRequestBody().readAllBytes();
      int status = 404;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try {
        NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
            .getElementsByTagName("app");
        for (int i = 0; i < apps.getLength() && status == 404; i++) {
          Element app = (Element) apps.item(i);
          if (app.getAttribute("appid").equals(query.get("appid"))
              && app.getAttribute("store").equals(query.get("store"))
              && app.getAttribute("platform").equals(query.get("platform"))) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(body));
            status = 200;
          }
        }
      } catch (Exception e) {
        status = 500;
        body.write(e.toString().getBytes(StandardCharsets.UTF_8));
      }
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
      exchange.getResponseBody().write(body.toByteArray());
      exchange.close();
    });
    server.start();
    System.out.println("Version server at http://" + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/mobile/version/version_chk.asp");
  }
}
