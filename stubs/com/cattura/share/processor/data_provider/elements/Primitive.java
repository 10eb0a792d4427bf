// Stand-in for the host's media engine: a plain value in a node's configuration.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class Primitive<T> extends Element {
    private final T _value;

    public Primitive(T value) {
        _value = value;
    }
}
