package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

/**
 * Generic renderer controls that work through the graph's first video renderer filter.
 */
public class DSRendererControls extends RendererControls {
	private DSFilter renderer;


	DSRendererControls(DSFiltergraph filtergraph) throws DSJException {
		super(filtergraph);

		filtergraph.getID();
		type = 0x40;

		// The constructor fails if the graph has no renderer at index 0, so a constructed instance
		// always holds a renderer.
		renderer = filtergraph.findRenderer(0);

		if(renderer == null) throw new DSJException("Video renderer filter not found", -10);
	}

    /**
     * @return renderer statistics as reported by the IQualProp interface
     * @throws DSJException if the IQualProp interface is not available
     */
 	public int[] getRendererStatistics() throws DSJException {
		// Native code returns null when the renderer lacks IQualProp.
		int[] ret = nativeGetRendererStats(filtergraph.getID(), renderer.getID());

		if(ret == null)
		    throw new DSJException("IQualProp interface not available", -400);

		return ret;
	}

	native int[] nativeGetRendererStats(long filtergraphID, long filterID);
}
