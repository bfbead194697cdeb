/*
 * Provides a service object whose lifecycle, parameter and control methods do nothing by default.
 * It notifies registered listeners of integer property changes, calling them in the order they
 * were added, from a lazily created vector.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;


public class DSJService {
	int serviceHandle;
	int mode;
	long graphHandle;
	boolean deferred;
	private Vector listeners;

	public static final String PRS = "{8E0AAC36-B433-4a24-82BA-AE541983D8DA}";
	public static final String SRS = "{678A93D7-E520-4207-B895-5A2FC770D0DB}";

	public static final int PRS_FILE = 0;
	public static final int PRS_SRC_IP = 1;
	public static final int PRS_DEST_IP = 2;
	public static final int PRS_PUBLISH_IP = 3;
	
	public static final int SRS_FILE = 0;
	public static final int SRS_DIR = 1;
	public static final int SRS_SUB = 2;

	public static final int PRS_IN = 0;
	public static final int PRS_OUT = 1;
	public static final int PRS_LOOPS = 3;
	
	public static final int SRS_TEXT_DUR = 1;
	
	public static final int PRS_RTSP = 0;
	public static final int SRS_SRC_INTERLACED = 0;
	public static final int SRS_ENABLE_SUBS = 1;
		
	/**
	 * Values repeat across groups (TRANSPORT and RUN are both 0), so a constant only has meaning
	 * together with the call it is passed to.
	 */
	public static final int CLOSED = 1;
	public static final int TRANSPORT = 0;
	public static final int RUN = 0;
	public static final int PAUSE = 1;
	String label;

	DSJService() {} 

	DSJService(DSFiltergraph fg) throws DSJException {
	}
	
	public void initialize() throws Exception {} 
	
	public boolean shutdown() throws Exception { return true; }

	public void setParameter_bool(int param, boolean val) {}
	
	public void setParameter_int(int param, int val) {}

	public void setParameter_String(int param, String val) {}

	public void controlService(int command, int value, int i0) {}

	/**
	 * The vector is created on first use. Adding a listener already present has no effect, because
	 * contains compares with equals.
	 */
	public void addPropertyChangeListener(PropertyChangeListener p) {
		if (listeners == null) { listeners = new Vector(); }
		if (listeners.contains(p)) { return; }
		listeners.add(p);
	}
	
	String getServiceName() { return "DSJService"; }
	
	int getTimeout() {return 15000;}
	
	/**
	 * Takes the new value first but builds the event with the old value first. Events go straight
	 * to each listener, so equal old and new values are still delivered.
	 */
	final void firePropertyChange(int newVal, int oldVal, String id) {
		if (listeners == null) return;
		PropertyChangeEvent event = new PropertyChangeEvent(this, id, new Integer(oldVal), new Integer(newVal));
		for (int i = 0; i < listeners.size(); i++) {
			((PropertyChangeListener)listeners.get(i)).propertyChange(event);
		}
	}


}
