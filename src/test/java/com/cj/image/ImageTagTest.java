/*
 * Starts an embedded Tomcat that serves a temporary copy of the webapp at the root and a nested
 * copy under /shop, with an HTTP connector and an HTTPS one, then checks the image width and
 * height tags. Each test writes a small JSP page into a copied webapp with page() and fetches it
 * over HTTP with get(). setUp must run first because page() and get() rely on web and base. png()
 * writes images of known sizes, which the assertions compare against.
 */
package com.cj.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tags in a real JSP container on a copy of the webapp, with the shipped descriptor.
 */
public class ImageTagTest {
  /**
   * JUnit fills this shared directory before setUp; the webapp copies, Tomcat's base directory and
   * the keystore all live in it.
   */
  @TempDir
  static Path tmp;
  private static Tomcat tomcat;
  private static Path web;
  private static Path outside;
  private static String base;
  private static Connector https;


  //--- setUp ---
  @BeforeAll
  public static void setUp() throws Exception {
    // The images are written after the copy so that they land inside the deployed tree. copy
    // relies on Files.walk listing each directory before its contents.
    web = copy(Paths.get("src/main/webapp"),tmp.resolve("web"));
    png(web.resolve("img/b.png"),30,20);
    png(web.resolve("img/c.png"),50,10);
    // Lies outside both webapps, so only an absolute file path reaches it; the tests expect a
    // width of 7.
    outside = png(tmp.resolve("outside/d.png"),7,3);
    // a second copy, deployed under /shop, lies inside the first so that page() can write to either
    png(copy(Paths.get("src/main/webapp"),web.resolve("shop")).resolve("pages/logo.png"),40,25);

    tomcat = new Tomcat();
    tomcat.setBaseDir(tmp.resolve("tomcat").toString());
    // Port 0 lets the system choose a free port; the bound port is read only after start.
    tomcat.setPort(0);
    tomcat.getConnector();
    tomcat.addWebapp("",web.toString());
    tomcat.addWebapp("/shop",web.resolve("shop").toString());
    // an https connector, whose self-signed key is also this JVM's trust store
    String keys = tmp.resolve("keys.p12").toString();
    new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-keyalg","RSA",
      "-dname","CN=localhost","-ext","san=dns:localhost","-keystore",keys,"-storepass","secret")
      .inheritIO().start().waitFor();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try(InputStream in = Files.newInputStream(Paths.get(keys))) { store.load(in,"secret".toCharArray()); }
    // Adding the certificate as a trusted entry lets the one file act as both key store and trust
    // store.
    store.setCertificateEntry("trusted",store.getCertificate("mykey"));
    try(OutputStream out = Files.newOutputStream(Paths.get(keys))) { store.store(out,"secret".toCharArray()); }
    // Must be set before the first HTTPS connection in this JVM, which is made when the tag
    // fetches the https URL.
    System.setProperty("javax.net.ssl.trustStore",keys);
    System.setProperty("javax.net.ssl.trustStorePassword","secret");
    https = new Connector();
    https.setPort(0);
    https.setProperty("SSLEnabled","true");
    https.setProperty("keystoreFile",keys);
    https.setProperty("keystorePass","secret");
    tomcat.getService().addConnector(https);
    tomcat.start();
    base = "http://localhost:"+tomcat.getConnector().getLocalPort();
  }

  //--- tearDown ---
  @AfterAll
  public static void tearDown() throws Exception {
    // Stopping, then destroying, releases both connectors and the webapps.
    tomcat.stop();
    tomcat.destroy();
  }

  //--- tests ---
  @Test
  public void printsWidthOfPathFromWebappRoot() throws Exception {
    assertEquals("30",page("width.jsp","<img:imageWidth src=\"img/b.png\"/>"));
  }

  @Test
  public void printsHeight() throws Exception {
    assertEquals("20",page("height.jsp","<img:imageHeight src=\"img/b.png\"/>"));
  }

  @Test
  public void storesIntegerVariableUnderIdAndPrintsNothing() throws Exception {
    // With id set the tags print nothing, so the brackets stay empty, and the scriptlets read w
    // and h as Integer objects.
    assertEquals("[]30x20",page("id.jsp",
      "[<img:imageWidth id=\"w\" src=\"img/b.png\"/><img:imageHeight id=\"h\" src=\"img/b.png\"/>]"
      +"<%= w.intValue() %>x<%= h.intValue() %>"));
  }

  @Test
  public void takesTrimmedBodyWhenSrcIsAbsent() throws Exception {
    // Whitespace around the body is trimmed; in the third case src wins over the body, giving
    // c.png's width of 50.
    assertEquals("30,10,50",page("body.jsp",
      "<img:imageWidth>\n  img/b.png  \n</img:imageWidth>,<img:imageHeight> img/c.png </img:imageHeight>,"
      +"<img:imageWidth src=\"img/c.png\">img/b.png</img:imageWidth>"));
  }

  @Test
  public void readsAbsoluteFileAndWebUrls() throws Exception {
    assertEquals("7,20,50",page("abs.jsp","<img:imageWidth src=\""+outside+"\"/>,"
      +"<img:imageHeight src=\""+base+"/img/b.png\"/>,"
      +"<img:imageWidth src=\"https://localhost:"+https.getLocalPort()+"/img/c.png\"/>"));
  }

  @Test
  public void failsWithoutImage() throws Exception {
    assertTrue(page("none.jsp","<img:imageWidth/>").contains("ImageWidth: could not get image"));
    assertTrue(page("missing.jsp","<img:imageHeight src=\"img/none.png\"/>")
      .contains("ImageHeight: could not get image img/none.png"));
  }

  @Test
  public void findsBareNameBesideThePage() throws Exception {
    String example = get("/");
    assertTrue(example.contains("Width: 120") && example.contains("Height: 45"),example);
    // This page is served by the /shop context from its pages folder, so the bare name resolves
    // beside the page to the 40 by 25 logo.
    assertEquals("40x25",page("shop/pages/view.jsp",
      "<img:imageWidth src=\"logo.png\"/>x<img:imageHeight src=\"logo.png\"/>"));
  }

  //--- page ---
  private static String page(String name, String body) throws Exception {
    String text = "<%@ taglib uri=\"com.cj.image\" prefix=\"img\" %>"+body;
    Files.write(web.resolve(name),text.getBytes(StandardCharsets.UTF_8));
    return get("/"+name);
  }

  //--- get ---
  private static String get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL(base+path).openConnection();
    // Error pages have status 400 or higher, and their text comes only from the error stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // The \A delimiter makes the whole body one token; an empty body gives "".
    try(Scanner s = new Scanner(in,"UTF-8").useDelimiter("\\A")) {
      // The error page escapes slashes as &#47;, so they are restored before the messages are
      // matched.
      return s.hasNext() ? s.next().trim().replace("&#47;","/") : "";
    }
  }

  //--- png ---
  private static Path png(Path file, int width, int height) throws Exception {
    Files.createDirectories(file.getParent());
    ImageIO.write(new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB),"png",file.toFile());
    return file;
  }

  //--- copy ---
  private static Path copy(Path from, Path to) throws Exception {
    try(Stream<Path> files = Files.walk(from)) {
      // The walk includes from itself, which maps to the target root, so that directory is created
      // before anything is copied into it.
      for(Path p : (Iterable<Path>)files::iterator) Files.copy(p,to.resolve(from.relativize(p).toString()));
    }
    return to;
  }
}
