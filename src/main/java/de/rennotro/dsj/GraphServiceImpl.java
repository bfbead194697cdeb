package de.rennotro.dsj;

/**
 * The text service of a DSGraph (label DSJService.SRS): shows the text of a subtitle file
 * (SRS_FILE, or SRS_SUB in the folder SRS_DIR) over the graph's video, each text for at least
 * SRS_TEXT_DUR ms. SRS_ENABLE_SUBS switches the text on and off, SRS_SRC_INTERLACED marks
 * interlaced source video. The service itself runs in the native library.
 */
final class GraphServiceImpl extends DSJService {
	
	private final DSFiltergraph graph;
	/**
	 * Indexed by the string parameter ids. setParameter_String drops ids outside 0..2.
	 */
	private final String[] paths = new String[3];
	private final boolean[] switches = new boolean[2];
	private int textDuration = -1;
	
	GraphServiceImpl(DSFiltergraph graph, int value) throws DSJException {
		super(graph);
		this.graph = graph;
		mode = value;
	}
	
	public void setParameter_bool(int param, boolean val) {
		if(param < 0 || param >= switches.length) return;
		switches[param] = val;
		// Always stored, and passed to the native service only while it runs. The stored values go
		// to nativeInitService on start.
		if(serviceHandle > 0) nativeSetServiceParameter(graph.getID(), serviceHandle, param, val ? 1 : 0);
	}
	
	public void setParameter_int(int param, int val) {
		// Other int parameters are ignored. An unset duration is passed on as -1.
		if(param == SRS_TEXT_DUR) textDuration = val;
	}
	
	public void setParameter_String(int param, String val) {
		if(param >= 0 && param < paths.length) paths[param] = val;
	}
	
	public void initialize() throws Exception {
		// A second initialize while the service runs does nothing.
		if(serviceHandle > 0) return;
		if(!graph.getActive()) throw new DSJException("Graph not active", -2);
		// A folder in SRS_DIR alone is not enough; SRS_FILE or SRS_SUB must be set.
		if(paths[SRS_FILE] == null && paths[SRS_SUB] == null) throw new DSJException(getServiceName() + " - no text file", -39);
		
		int res;
		// A negative result is an error HRESULT. Anything else is the service handle.
		if((res = nativeInitService(graph.getID(), mode, paths, textDuration, switches)) < 0)
			throw new DSJException(getServiceName() + " - init failed " + DSJException.hresultToHexString(res), res);
		serviceHandle = res;
		DSJUtils.logln(1, getServiceName() + " running");
	}
	
	public boolean shutdown() throws Exception {
		if(serviceHandle <= 0) return false;
		nativeCloseService(graph.getID(), serviceHandle);
		// Reset so a second shutdown returns false and initialize can start the service again.
		serviceHandle = 0;
		DSJUtils.logln(1, getServiceName() + " closed");
		firePropertyChange(180, 1, getServiceName() + " closed");
		return true;
	}
	
	String getServiceName() {
		return "GraphTextService";
	}
	
	native int nativeInitService(long graph, int mode, String[] paths, int textDuration, boolean[] switches);
	native void nativeSetServiceParameter(long graph, int service, int param, int value);
	native void nativeCloseService(long graph, int service);
}
