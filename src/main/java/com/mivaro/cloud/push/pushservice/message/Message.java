/*
 * Plain holder for one message passed to the connection manager: the encoded bytes plus a flag
 * saying whether the server should answer. toString prints the type, version and flag but not the
 * content.
 */
package com.mivaro.cloud.push.pushservice.message;

/**
 * 消息实体类。<br>
 * 包含所有消息属性，连接管理内部类传递消息时的数据结构。
 */
public class Message {
	public int mType;              
	public int mVersion;          
	public boolean mNeedReply;
	public byte[] mContent;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
    sb.append("id : ");
    sb.append(mType);
    sb.append(", version: ");
    sb.append(mVersion);
    sb.append(", needReply: ");
    sb.append(mNeedReply);
		return sb.toString();
	}
}
