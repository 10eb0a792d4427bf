// Stand-in for the host's media engine: a video frame's size and rate, and the device it comes from.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class VideoFrame extends Element {
    private int _width, _height, _fps;
    private String _sourceID;

    public VideoFrame setWidth(int width) {
        _width = width;
        return this;
    }

    public VideoFrame setHeight(int height) {
        _height = height;
        return this;
    }

    public VideoFrame setFPS(int fps) {
        _fps = fps;
        return this;
    }

    public VideoFrame setSize(int width, int height) {
        return setWidth(width).setHeight(height);
    }

    public VideoFrame setSourceID(String sourceID) {
        _sourceID = sourceID;
        return this;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /** The rate, 0 when unset. */
    public int getFPS() {
        return _fps;
    }

    public String getSourceID() {
        return _sourceID;
    }
}
