/*
 * Parses a tag list written like a JSON string array into plain tag strings for the tag requests.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.util.Log;

public final class MethodUtils {

  /**
   * 对传入的tags标签进行转化
   * [\"test1\",\"test2\"]
   * 去掉前后的[ ]以及引号;
   **/
  public static String[] split(String tags) {
    if (tags == null || tags.length() == 0) {
      Log.w("MethodUtils", "No tags specified, do nothing.");
      return null;
    }

    // Takes the text between the first "[" and the first "]", splits it on commas and removes
    // quotes. For example ["a","b"] gives a and b, and [" a"] keeps the space as " a". "[]" gives
    // one empty string, and text without "[" gives null.
    int index = -1;
    if ((index = tags.indexOf("[")) > -1) {
      int endIndex = tags.indexOf("]");
      tags = tags.substring(index + 1, endIndex);
      String[] tagsList = tags.split(",");
      for (int i = 0; i < tagsList.length; i++) {
        tagsList[i] = tagsList[i].replace("\"", "");
      }
      return tagsList;
    }

    return null;
  }
}
