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
 * Looks up an image and either stores its pixel width under id or prints it. The src attribute
 * takes precedence over the tag body.
 */
public class ImageWidthTag extends BodyTagSupport {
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
      if (body != null) {
          sBody = body.getString();

          // should clear the body of the original print
          // so that we can write back our version
          body.clearBody();
      }

    // The trimmed body text is used as the image source only when src is null.
    if(sBody == null) sBody = "";
    else sBody = sBody.trim();

    return SKIP_BODY;
  }

  //--- doEndTag ---
  public int doEndTag() throws JspException {
    String given = src;
    // get image
    if(src == null) src = sBody;
    // sBody remains null unless doAfterBody ran, so an empty tag without src is rejected here.
    if(src == null) throw new JspException("ImageWidth: could not get image");
    if(src.length() == 0) throw new JspException("ImageWidth: could not get image");
    System.gc();
      BufferedImage img = null;

    // create the image
    src = getFile(src);


      try {
          if(! src.startsWith("http://") && ! src.startsWith("https://")) img = ImageIO.read(lookupFile(src));
          else try(InputStream in = new URL(src).openStream()) { img = ImageIO.read(in); }
      }
      catch(Exception e) {
          // I/O errors and formats with no reader both become null, giving one failure message.
          img = null;
      }

      if(img == null) throw new JspException("ImageWidth: could not get image "+src);

    // get image width
    int width = img.getWidth();

    // set page variable / write
    if(id != null) pageContext.setAttribute(id,new Integer(width),PageContext.PAGE_SCOPE);
    else {
      try { pageContext.getOut().write(""+width); }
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
    // A bare file name is resolved against the directory of the requesting page's path inside the
    // webapp. For example, "/shop/list.jsp" with "a.gif" gives "/shop/a.gif".
    if(file.startsWith("http:")) return file;
    // Names with a slash are treated as paths and left unchanged.
    if(file.indexOf("/") >= 0) return file;
    String path = ((HttpServletRequest)pageContext.getRequest()).getServletPath();
    if(path.length() == 0) return file;
    if(path.equals("/")) return "/"+file;
    if(path.length() == 1) return file;
    // A last slash at index 0, as in "/list.jsp", gives "/a.gif".
    int pos = path.lastIndexOf("/");
    if(pos < 0) return file;
    else if(pos == 0) return "/"+file;
    else return path.substring(0,pos)+"/"+file;
  }
}
