package de.rennotro.dsj.src;

class StreamReader extends Thread {
	boolean stopped;
	
	public void run() {}
	
	void requestStop() {
		stopped = true;	
	}
	
	// wakes a waiting reader when the rate is non-zero
	final synchronized void setRate(float value) {
		if(value != 0) {
			notify();
		}
	}
}
