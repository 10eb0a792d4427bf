// Stand-in for the host's media engine: an audio format.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class AudioFormat extends Element {}
