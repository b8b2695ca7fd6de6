/*
 * Immutable pair of an app code and a content string, with a toString for logging.
 */
package com.mivaro.cloud.push.pushservice.method;

/**
 * 数据结构类，方便操作
 */
public class BindCache {
  private String mAppId;
  private String mContent;

  public BindCache(String appCode, String content) {
    mAppId = appCode;
    mContent = content;
  }

  public String getAppId() {
    return mAppId;
  }

  public String getContent() {
      return mContent;
  }

  @Override
  public String toString() {
    return "appCache appId =" + mAppId + ", mContent=" + mContent;
  }
}
