package de.rennotro.dsj.com;

/**
 * A native COM interface held by a graph. Objects handed to DSFiltergraph.register are released
 * when the graph is disposed.
 */
public class COMObject {
	
	/** Native interface pointer, 0 once released. */
	protected long interfacePointer;
	
	public COMObject(long interfacePointer) {
		this.interfacePointer = interfacePointer;
	}
	
	/**
	 * Releases the native interface; later calls do nothing.
	 */
	public void release() {
		// Zeroing the pointer after the native release makes repeated calls, including the one at
		// graph disposal, do nothing.
		if(interfacePointer == 0) return;
		releaseInterface(interfacePointer);
		interfacePointer = 0;
	}
	
	native void releaseInterface(long interfacePointer);
}
