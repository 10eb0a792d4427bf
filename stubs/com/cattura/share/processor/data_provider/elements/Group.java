// Stand-in for the host's media engine: an ordered group of elements.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class Group extends Element {
    private final List<Element> _elements;

    private Group(List<Element> elements) {
        _elements = elements;
    }

    public static Group of(Element... elements) {
        return new Group(ImmutableList.copyOf(elements));
    }

    public List<Element> getElements() {
        return _elements;
    }

    /** The first element of the type. */
    public <T extends Element> Optional<T> getElementOfType(Class<T> type) {
        return _elements.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
