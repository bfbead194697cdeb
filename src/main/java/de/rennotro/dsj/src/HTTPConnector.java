package de.rennotro.dsj.src;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Factory for the HTTP connections of the network sources, set through
 * NetworkSource.setHTTPConnector (e.g. to add proxies, cookies or TLS settings).
 */
public interface HTTPConnector {
	
	/**
	 * @return an unconnected HttpURLConnection for url
	 */
	HttpURLConnection createConnection(URL url) throws Exception;
}
