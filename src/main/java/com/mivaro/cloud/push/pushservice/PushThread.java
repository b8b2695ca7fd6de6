/*
 * Runs one push connection on its own thread. It opens a non-blocking SocketChannel to the server
 * and port from PushSettings, then loops on a selector: it finishes the connect, reads incoming
 * frames and drains an outgoing queue filled from other threads by queueMsg. Frames in both
 * directions are a 4-byte big-endian length followed by the payload, which is decoded as UTF-8 on
 * receipt. Connect and I/O failures are reported to PushConnManager through setConnecting(false)
 * and handleException, and the thread then ends. setQuitFlag ends the loop by waking the selector.
 */
package com.mivaro.cloud.push.pushservice;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.message.JSONPushMessageHandler;
import com.mivaro.cloud.push.pushservice.message.Message;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

class PushThread extends Thread {
    private PushConnManager mPushConnManager;
    private Selector mSelector;
    private PowerManager.WakeLock mPartialWakeLock;

    /**
     * Framing state kept across readMsg calls: mTotalLen is the number of bytes expected in the
     * current phase (4 for the header, then the payload length) and mOffset is how many have
     * arrived.
     */
    private final int STATE_READ_LEN = 0;
    private final int STATE_READ_DATA = 1;
    private static final int READ_CHUNK_SIZE = 8192;
    
    private int mState = STATE_READ_LEN;
    private int mTotalLen = 4;
    private int mOffset = 0;
    private byte[] mBytes;
    /**
     * Set from another thread by setQuitFlag. It ends the loop and suppresses handleException
     * calls during shutdown.
     */
    private boolean mQuitFlag = false;

    /**
     * Unbounded queue; any thread adds through queueMsg and only this thread removes, in sendMsg.
     */
    private LinkedBlockingQueue<Message> mMsgQueue = new LinkedBlockingQueue<Message>();

    PushThread(PushConnManager pushConnManager) {
        this.mPushConnManager = pushConnManager;
        PowerManager pm = (PowerManager) this.mPushConnManager.getContext()
                .getSystemService(Context.POWER_SERVICE);

        // Partial wake lock that keeps the CPU on while a read is processed or a message is
        // queued; each acquire is paired with a release.
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Push");
        setName("PushService-PushThread");
    }



    public void run() {

        SocketChannel sc = null;
        try {
            sc = SocketChannel.open();
            sc.configureBlocking(false);
            Log.e("PushThread","Connecting to : " + PushSettings.getSocketServer());
            // A non-blocking connect usually returns before it completes; completion is picked up
            // through OP_CONNECT in the selector loop and handleConn.
            sc.connect(new InetSocketAddress(PushSettings.getSocketServer(), PushSettings.getSocketPort()));
        }catch (UnresolvedAddressException uae) {
            Log.e("PushThread", "Connecting exception: " + uae);
            close(sc);
            mPushConnManager.setConnecting(false);
            mPushConnManager.handleException();
            return;
        } catch (IOException io) {
            Log.e("PushThread", "Connecting exception: " + io);
            close(sc);
            mPushConnManager.setConnecting(false);
            mPushConnManager.handleException();
            return;
        }


        // The message handler is created before the loop, because handleConn sends the handshake
        // through it.
        mPushConnManager.mMessageHandler = new JSONPushMessageHandler(
                this.mPushConnManager.getContext().getApplicationContext(),
                this.mPushConnManager);

        boolean status = true;
        try {
            mSelector = Selector.open();
            sc.register(mSelector, SelectionKey.OP_CONNECT);
            for (;;) {
                if (PushSettings.getDebugMode())Log.i("PushThread", "before select");
                // select blocks until a key is ready or wakeup is called. A wakeup returns 0,
                // which skips key handling and goes straight to draining the queue and the quit
                // check.
                if (mSelector.select() > 0) {
                    if (PushSettings.getDebugMode())Log.i("PushThread", "select success");
                    Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();

                    while (it.hasNext()) {
                        SelectionKey sk = it.next();
                        if (sk.isConnectable()) {
                            sc = (SocketChannel) sk.channel();
                            // A false result, meaning the connect failed or is not finished, ends
                            // the loop once this batch of keys is done.
                            status = handleConn(sc);
                            if (status) {
                                sk.interestOps(SelectionKey.OP_READ);
                            }
                        }
                        else if (sk.isReadable()) {
                            // The wake lock covers both the read and the message handling inside
                            // readMsg.
                            mPartialWakeLock.acquire();
                            if (PushSettings.getDebugMode())Log.i("PushThread", "selectkey is readable ");
                            sc = (SocketChannel) sk.channel();
                            status = readMsg(sc);
                            sk.interestOps(SelectionKey.OP_READ);
                            mPartialWakeLock.release();
                        }

                        // Selected keys must be removed by hand, or the selector would report them
                        // again on the next select.
                        it.remove();
                    }
                    
                    if (!status) {
                        Log.i("PushThread", "Conn/Read Fail");
                        break;
                    }

                }
                
                // Sends every queued message before the next select, stopping at the first failed
                // write.
                while (hasMsg()) {
                    status = sendMsg(sc);
                    if (!status) {
                        Log.i("PushThread", "Send Fail");
                        break;
                    }
                }
                if (!status) break;

                if (this.mQuitFlag) {
                    Log.i("PushThread", "Quit");
                    break;
                }

            }

            // readMsg and sendMsg have already called handleException on their failures unless
            // quitting, so this normal exit only closes the selector and channel.
            Log.e("PushThread", "quit loop");
            mSelector.close();
            sc.close();
        }catch (UnresolvedAddressException uae) {
            Log.e("PushThread", "Connecting exception: " + uae);
            mPushConnManager.setConnecting(false);
            mPushConnManager.handleException();
            return;
        } catch (IOException io) {
            Log.e("PushThread", "Connecting exception: " + io);
            close(mSelector);
            close(sc);
            mPushConnManager.setConnecting(false);
            mPushConnManager.handleException();
            return;
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException io) {
            Log.e("PushThread", "close exception: " + io);
        }
    }

    /**
     * Performs one read per readable event, so a frame may arrive over many calls. The header
     * phase collects 4 bytes and decodes them as a big-endian length; for example 00 00 01 2C
     * gives 300. A negative length, when the top bit is set, resets the state and fails the
     * connection.
     */
    private boolean readMsg(SocketChannel sc) {
        try {
            if (mState == STATE_READ_LEN) {
                if (mOffset == 0) {
                    mBytes = new byte[mTotalLen];
                }
                // Asks only for the bytes still missing from the header, so no byte of the payload
                // is consumed here.
                ByteBuffer buffer = ByteBuffer.allocate(mTotalLen-mOffset);
                int len = sc.read(buffer);
                if (len == -1) {
                    Log.d("PushThread", "Read Len Socket has been closed ");
                    if (!mQuitFlag)
                        mPushConnManager.handleException();
                    return false;
                }
                buffer.flip();
                Log.i("PushThread", "read msg " + mOffset + " " + len + " " + buffer.remaining());
                buffer.get(mBytes, mOffset, len);
                mOffset += len;
                if (mOffset == mTotalLen) {
                    mTotalLen = (mBytes[0] & 0xFF) << 24 | (mBytes[1] & 0xFF) << 16
                            | (mBytes[2] & 0xFF) << 8 | (mBytes[3] & 0xFF);
                    if (PushSettings.getDebugMode())Log.d("PushThread", "PushThread receive msg size " + mTotalLen);
                    if (mTotalLen < 0) {
                        Log.e("PushThread", "PushThread receive invalid msg size " + mTotalLen);
                        mTotalLen = 4;
                        mOffset = 0;
                        mState = STATE_READ_LEN;
                        if (!mQuitFlag)
                            mPushConnManager.handleException();
                        return false;
                    }
                    mOffset = 0;
                    mState = STATE_READ_DATA;
                }
            }
            else if (mState == STATE_READ_DATA) {
                if (mOffset == 0) {
                    // The payload buffer starts at most 8192 bytes and each read asks for at most
                    // 8192. For 20000 bytes: the buffer starts at 8192, grows to 16384 on the
                    // second read, then to 20000 on the third read of 3616 bytes.
                    mBytes = new byte[Math.min(mTotalLen, READ_CHUNK_SIZE)];
                }
                ByteBuffer buffer = ByteBuffer.allocate(Math.min(mTotalLen - mOffset, READ_CHUNK_SIZE));
                int len = sc.read(buffer);
                if (len == -1) {
                    Log.d("PushThread", "Socket has been closed ");
                    if (!mQuitFlag)
                        mPushConnManager.handleException();
                    return false;
                }
                buffer.flip();
                // Growth is capped at mTotalLen, so at completion the array is exactly the payload
                // length and the String below covers no spare bytes.
                if (mOffset + len > mBytes.length) {
                    mBytes = Arrays.copyOf(mBytes,
                            Math.min(mTotalLen, Math.max(mBytes.length * 2, mOffset + len)));
                }
                buffer.get(mBytes, mOffset, len);
                mOffset += len;

                if (mOffset == mTotalLen) {
                    String str = new String(mBytes, "UTF-8");
                    // 收到消息，取消发送超时
                    mPushConnManager.mHandler.removeCallbacks(mPushConnManager.getSendTimeoutHandlerRunnable());

                    if (str != null) {
                        if (PushSettings.getDebugMode())Log.d("PushThread", "PushThread receive msg :" + str);
                        mPushConnManager.mMessageHandler.handleMessage(str);
                        // A received message resets the manager's retry counter.
                        mPushConnManager.setRetryTimes(0);
                    }
                    // Returns to the header phase for the next frame.
                    mTotalLen = 4;
                    mOffset = 0;
                    mState = STATE_READ_LEN;
                }
            }

            return true;
        } catch (IOException io) {
            Log.e("PushThread", "PushThread readMsg exception: " + io);
            if(!mQuitFlag)
                this.mPushConnManager.handleException();
            return false;
        }
    }

    /**
     * Sends at most one message per call. The size check keeps take from blocking, because this
     * thread is the only consumer. A message with null content is dropped and still counts as
     * success.
     */
    private boolean sendMsg(SocketChannel sc) {
        Message msg = null;
        if (mMsgQueue.size() > 0) {
            try {
                msg = mMsgQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (msg != null && msg.mContent != null) {
            if (PushSettings.getDebugMode()) Log.d("PushThread", "Send msg :" + msg.toString());
            // A message that needs a reply re-arms a single 90-second timeout runnable; posting
            // again replaces the earlier one rather than adding a second.
            if(msg.mNeedReply) {
                //发送消息后，超时未收到回应时执行超时处理
                mPushConnManager.mHandler.removeCallbacks(mPushConnManager.getSendTimeoutHandlerRunnable());
                mPushConnManager.mHandler.postDelayed(mPushConnManager.getSendTimeoutHandlerRunnable(),
                    90000L);
            }
            
            try {
                int bytes_len = msg.mContent.length;
                if (PushSettings.getDebugMode())  Log.i("PushThread",  "Send message length  " + bytes_len);
                // Writes the length big-endian, mirroring readMsg; 300 becomes 00 00 01 2C.
                byte sizeBytes[] = new byte[4];
                sizeBytes[0] = (byte) (bytes_len >> 24);
                sizeBytes[1] = (byte) (bytes_len >> 16);
                sizeBytes[2] = (byte) (bytes_len >> 8);
                sizeBytes[3] = (byte) bytes_len;
                
                byte [] bytes = new byte[sizeBytes.length + msg.mContent.length];
                System.arraycopy(sizeBytes, 0, bytes, 0, sizeBytes.length);
                System.arraycopy(msg.mContent, 0, bytes, sizeBytes.length, msg.mContent.length);

                ByteBuffer buf = ByteBuffer.wrap(bytes);
                while (buf.hasRemaining() && !mQuitFlag) sc.write(buf);
                return true;
            } catch (IOException io) {
                Log.e("PushThread", "sendMsg exception: " + io);
                if(!mQuitFlag)
                    mPushConnManager.handleException();
                return false;
            }
        }

        return true;
    }

    /**
     * When finishConnect completes, the manager is marked connected, the handshake is sent and the
     * connecting flag is cleared, in that order. A false return means the connect is still pending
     * and sends no failure report.
     */
    private boolean handleConn(SocketChannel sc) {
        try {
            if (sc.finishConnect()) {
                if (PushSettings.getDebugMode())Log.i("PushThread", "enter handleConn");
                if (PushSettings.getDebugMode())Log.i("PushThread", "create Socket " + sc.socket().getLocalSocketAddress());
                    this.mPushConnManager.setConnected(true);
                    this.mPushConnManager.mMessageHandler.sendHandshakeMsg();
                    this.mPushConnManager.setConnecting(false);
                    return true;

            } else {
                return false;
            }
            
        } catch (java.io.IOException io) {
            Log.e("PushThread", "PushThread conn exception: " + io);
            this.mPushConnManager.setConnecting(false);
            if(!mQuitFlag)
                mPushConnManager.handleException();
            return false;
        }
    }

    private boolean hasMsg() {
        if (mMsgQueue.size() > 0)
            return true;
        return false;
    }

    /**
     * Sets the flag and wakes the selector so the loop reaches its quit check; if the selector is
     * not open yet, the loop stops after its first select returns.
     */
    public void setQuitFlag() {
        this.mPartialWakeLock.acquire();
        this.mQuitFlag = true;
        if (mSelector != null && mSelector.isOpen()) {
            mSelector.wakeup();
        }
        this.mPartialWakeLock.release();
    }
    
    /**
     * Callable from any thread. Waking the selector makes select return so the message is sent
     * right away; before the selector exists, the message waits for the first pass of the loop.
     */
    public void queueMsg(Message msg) {
        this.mPartialWakeLock.acquire();
        if (PushSettings.getDebugMode()) Log.i("PushThread", "enter queueMsg ");
        mMsgQueue.add(msg);

        if (mSelector != null && mSelector.isOpen()) {
            Log.i("PushThread", "selector wakeup");
            mSelector.wakeup();
        }

        this.mPartialWakeLock.release();
    }
}
