// Stand-in for the host's media engine: a labelled text value in a node's configuration.
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

public class TextElement extends Element {
    private final String _label;
    private final String _value;
    private String _id;

    public TextElement(String label, String value) {
        _label = label;
        _value = value;
    }

    public void setID(String id) {
        _id = id;
    }

    public String getID() {
        return _id;
    }

    public String getValue() {
        return _value;
    }
}
