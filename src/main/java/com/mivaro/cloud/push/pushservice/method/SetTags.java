/*
 * Subscribes a user to tags by posting to addTag.htm with method "1", appCode, userId and one
 * tagList parameter for each tag from MethodUtils.split. The request has the same shape as DelTags
 * apart from the method value.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.PushConfig;
import com.mivaro.cloud.push.pushservice.PushSettings;

import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 订阅标签方法。<br>
 * 标签采用[\"tag1\",\"tag2\",\"tag3\"]形式。<br>
 */
public class SetTags extends MethodImpl {

  private static String TAG = "Subscribe";

  protected String mTags;

  public SetTags(MethodMsg request, Context context, String tags) {
    super(request, context);
    mTags = tags;
    /**
     * 添加标签接口
     */
    setUrl(PushConfig.getServer() + "/addTag.htm");
  }

  @Override
  protected void preOperate(List paramList) {
    // 订阅标签传递值为1；取消订阅为-1；
    paramList.add(new BasicNameValuePair("method", "1"));

    // 应用标识
    paramList.add(new BasicNameValuePair("appCode", mRequest.mAppId));

    // USER ID
    paramList.add(new BasicNameValuePair("userId", mRequest.mUserId));

    // 标签列表
    String[] tagsList = MethodUtils.split(mTags);
    // For example, mTags ["news","sport"] adds tagList=news and tagList=sport. A null split result
    // adds no tagList, and the request is still sent.
    if (tagsList != null) {
      for (int i = 0; i < tagsList.length; i++) {
        paramList.add(new BasicNameValuePair("tagList", tagsList[i]));
      }
    }

    // 输出请求参数
    if (PushSettings.getDebugMode()) {
      Iterator iterator = paramList.iterator();
      while (iterator.hasNext()) {
        NameValuePair nameValuePair = (NameValuePair) iterator.next();
        Log.d(TAG, "subscribe tags param is " + nameValuePair.toString());
      }
    }
  }
}
