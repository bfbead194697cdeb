/*
 * Base type holding a media type and sink; create always returns an MpaFramer whatever the
 * subtype.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

class Packetizer {
	DSMediaType mediaType;
	JSink sink;

	static Packetizer create(int subtype, DSMediaType mtlist, JSink sink) {
		return  new MpaFramer(mtlist, sink);
	}
		
	void handle(SampleBuffer sm) { 
	} 
}
