package com.code.bluegeny.myhomeview.ezRTC;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import org.webrtc.DataChannel;

import java.nio.ByteBuffer;

/**
 * Receives the peer's data channel. Each text message is handed to the session events as
 * onError, which EzRtcManager passes to the session's MessageHandler on the main thread.
 */
public class DataChannelObserver implements DataChannel.Observer {
    private RtcEventListener eventListener;

    public DataChannelObserver(RtcEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        CrashReporter.logField("GN_EzRTC_Data", "onStateChange()");
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Commands are sent as text (RtcSession.sendData), so binary messages are dropped.
        if (eventListener == null || buffer.binary) {
            return;
        }
        ByteBuffer data = buffer.data;
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        eventListener.onError(new String(bytes));
    }

    /** Messages that arrive after this are dropped. */
    public void stop() {
        eventListener = null;
    }
}
