package de.rennotro.dsj;

import java.beans.PropertyChangeListener;

/**
 * A graph whose video comes from a Java source filter (see DSGraph.insertJavaSourceFilter). The
 * stream is written to path through the given renderer or encoder, and shown as well when render
 * is set. Instances are made by DSGraph.createJavaSourceGraph.
 */
public class JavaSourceGraph extends DSGraph {
	
	JavaSourceGraph(int flags, int mode, int width, int height, float frameRate, String path, DSFilterInfo renderer, boolean render, PropertyChangeListener pcl) throws DSJException {
		// an empty graph, finished by setupComplete below
		super("empty", flags, pcl);
		
		// mode is the source filter's format
		insertJavaSourceFilter(width, height, frameRate, mode);
		
		int res;
		// A negative result is an error HRESULT.
		if((res = setSourceGraphRenderFile(nativeHandle, path, renderer, render)) < 0)
			throw new DSJException("JavaSourceGraph - can't render source " + DSJException.hresultToHexString(res), res);
		
		// Runs last, after the source filter and the renderer are in place. It is never reached if
		// rendering failed.
		setupComplete();
	}
}
