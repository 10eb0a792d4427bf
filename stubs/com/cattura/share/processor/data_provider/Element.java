// Stand-in for the host's media engine: a piece of data that flows through or configures a graph.
package com.cattura.share.processor.data_provider;

public abstract class Element {

    /** The kinds of data a plugin takes in or gives out. */
    public enum TYPE { AUDIO_FORMAT, VIDEO_FRAME }
}
