/*
 * Tells the JSP translator that a tag with an "id" attribute declares a new Integer scripting
 * variable of that name, usable after the tag ends.
 */
package com.cj.image;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class IntVariable extends TagExtraInfo {
  public IntVariable() {
  }

  public VariableInfo[] getVariableInfo(TagData data) {
    // get id
    String id = data.getAttributeString("id");
    // Without an id attribute, the tag declares no variable.
    if(id == null) return null;

    // create variable
    return new VariableInfo[] { new VariableInfo(id,"java.lang.Integer",true,VariableInfo.AT_END) };
  }
}
