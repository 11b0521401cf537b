// Stand-in for org.webrtc.DataChannel (Android WebRTC): hands on to a webrtc-java RTCDataChannel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;

        RTCDataChannelInit toNative() {
            RTCDataChannelInit i = new RTCDataChannelInit();
            i.ordered = ordered;
            i.maxPacketLifeTime = maxRetransmitTimeMs;
            i.maxRetransmits = maxRetransmits;
            i.protocol = protocol;
            i.negotiated = negotiated;
            i.id = id;
            return i;
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel channel;
    private boolean observed, disposed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public String label() {
        return channel.getLabel();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public synchronized void registerObserver(Observer observer) {
        if (observed) channel.unregisterObserver();
        observed = true;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // webrtc-java reuses the buffer after this call: copy it
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
            }
        });
    }

    public synchronized void unregisterObserver() {
        if (observed) channel.unregisterObserver();
        observed = false;
    }

    /**
     * Here false only means webrtc-java's send threw; Android WebRTC returns the native send
     * result instead.
     */
    public boolean send(Buffer buffer) {
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void close() {
        if (!disposed) channel.close();
    }

    public synchronized void dispose() {
        if (disposed) return;
        unregisterObserver();
        channel.close();
        channel.dispose();
        disposed = true;
    }
}
