package com.cj.image;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class IntVariable extends TagExtraInfo {
  public IntVariable() {
  }

  /**
   * Declares an Integer variable named by id, usable after the end tag. Without id, no variable is
   * declared.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    // get id
    String tmp = data.getAttributeString("id");
    if(tmp == null) return null;

    // create variable
    VariableInfo varinfo = new VariableInfo(tmp,"java.lang.Integer",true,VariableInfo.AT_END);
    VariableInfo[] retval = new VariableInfo[1];
    retval[0] = varinfo;
    return retval;
  }
}
