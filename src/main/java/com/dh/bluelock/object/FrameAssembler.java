package com.dh.bluelock.object;

/**
 * Joins a reply frame that arrives over several notifications. It is created with the frame's
 * full size and its first notification; later ones are appended until the frame is complete.
 */
public class FrameAssembler {
    private final byte[] frame;
    private int currentSize;

    public FrameAssembler(int frameSize, byte[] first) {
        frame = new byte[frameSize];
        append(first);
    }

    /**
     * Bytes beyond the frame's size are dropped.
     */
    public void append(byte[] chunk) {
        int count = Math.min(chunk.length, frame.length - currentSize);
        System.arraycopy(chunk, 0, frame, currentSize, count);
        currentSize += count;
    }

    public boolean isComplete() {
        return currentSize == frame.length;
    }

    public byte[] getFrame() {
        return frame;
    }

    public int getFrameSize() {
        return frame.length;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
