package com.cj.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Looks up an image and either stores its pixel height under id or prints it. The src attribute
 * wins over the tag body.
 */
public class ImageHeightTag extends BodyTagSupport {
  private String id = null;
  private String src = null;
  private String sBody = null;


  //--- setters/getters ---
  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getSrc() {
    return src;
  }

  //--- doAfterBody ---
  public int doAfterBody() throws JspException {
    // read the content of the body from the JSP
    BodyContent body = getBodyContent();
    if(body != null) {
      sBody = body.getString();

      // should clear the body of the original print
      // so that we can write back our version
      body.clearBody();
    }

    // The trimmed body text becomes the image source when no src attribute is given.
    if(sBody == null) sBody = "";
    else sBody = sBody.trim();

    return SKIP_BODY;
  }

  //--- doEndTag ---
  public int doEndTag() throws JspException {
    String given = src;
    // get image
    if(src == null) src = sBody;
    // sBody stays null unless doAfterBody ran, so an empty tag without src fails here.
    if(src == null) throw new JspException("ImageHeight: could not get image");
    if(src.length() == 0) throw new JspException("ImageHeight: could not get image");
    System.gc();
    BufferedImage img = null;

    // create the image
    src = getFile(src);

    try {
      if(! src.startsWith("http://") && ! src.startsWith("https://")) img = ImageIO.read(lookupFile(src));
      else try(InputStream in = new URL(src).openStream()) { img = ImageIO.read(in); }
    }
    catch(Exception e) {
      // A read error and an unreadable format both end as null, so one exception covers both.
      img = null;
    }


    if(img == null) throw new JspException("ImageHeight: could not get image "+src);

    // get image height
    int height = img.getHeight();

    // set page variable / write
    if(id != null) pageContext.setAttribute(id,new Integer(height),PageContext.PAGE_SCOPE);
    else {
      try { pageContext.getOut().write(""+height); }
      catch(Exception e) { throw new JspException("Could not write data "+e.toString()); }
    }

    // Keeps id and src as they were set, for a reused handler, and clears the body.
    src = given;
    sBody = null;
    return EVAL_PAGE;
  }

  //--- release ---
  public void release() {
    super.release();
    dropData();
  }

  //--- dropData ---
  private void dropData() {
    id = null;
    src = null;
    sBody = null;
  }

  //--- lookupFile ---
  private File lookupFile(String file) {
    File f = new File(file);
    if(f.isAbsolute() && f.exists()) return f;
    return new File(pageContext.getServletContext().getRealPath("/"),file);
  }

  //--- getFile ---
  private String getFile(String file) {
    // A bare file name is placed in the directory of the requesting page, taken inside the webapp.
    // For example, "/pages/view.jsp" with "logo.png" gives "/pages/logo.png".
    if(file.startsWith("http:")) return file;
    // A name containing any slash is taken as a path already and kept as given.
    if(file.indexOf("/") >= 0) return file;
    String path = ((HttpServletRequest)pageContext.getRequest()).getServletPath();
    if(path.length() == 0) return file;
    if(path.equals("/")) return "/"+file;
    if(path.length() == 1) return file;
    // A page at the root, such as "/view.jsp", has its last slash at index 0 and yields
    // "/logo.png".
    int pos = path.lastIndexOf("/");
    if(pos < 0) return file;
    else if(pos == 0) return "/"+file;
    else return path.substring(0,pos)+"/"+file;
  }
}
