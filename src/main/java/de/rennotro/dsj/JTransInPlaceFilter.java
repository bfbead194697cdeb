package de.rennotro.dsj;

/**
 * Callback of a transform in place filter (see DSFiltergraph.insertTransInPlaceFilter). For every
 * sample the graph hands the buffer to transform, which may change the sample bytes in place.
 */
public interface JTransInPlaceFilter {
	
	/**
	 * Transforms the sample of the buffer in place.
	 * @param buffer the sample buffer whose data may be changed
	 * @return the [start, end) byte range to write back into the native sample, or null to leave
	 * the sample as it is
	 */
	int[] transform(DSSampleBuffer buffer);
}
