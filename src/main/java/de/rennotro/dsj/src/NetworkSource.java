/*
 * Provides shared plumbing for network media sources: static settings that every instance sees
 * (socket factory, HTTP connector, network interface, password dialog text, time constraints,
 * connection timeout) and helpers that subclasses call while setting up a stream. URL handling
 * runs through parseCredentials to split off user name and password, parseDsjQuery to pull out the
 * "dsj:" options, and parseUrlFlags or getFloatParam to turn those options into flag bits or
 * numbers. Connections come from openHttpConnection and the createSocket methods, which read the
 * installed factory or connector at call time, so the static setters must run before a source
 * connects. Raw server replies are scanned as text for Content-Length and Location headers.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

import javax.net.SocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Base for network sources: socket and HTTP connection helpers, credential handling,
 * URL flag parsing and time constraints.
 */
public class NetworkSource extends Source {

	StreamReader sourceHelper;
	/**
	 * Static, so one factory installed through setSocketFactory applies to every source; null
	 * selects the platform default in the createSocket methods.
	 */
	private static SocketFactory socketFactory;
	/**
	 * Static; null makes openHttpConnection fall back to URL.openConnection.
	 */
	private static HTTPConnector httpConnector;

	Socket socket;
	InetAddress address;
	/**
	 * Static and shared by all instances; set through setNetworkInterface.
	 */
	static NetworkInterface theInterface;
	MulticastSocket mcsocket;
	DatagramSocket ds;
	DatagramPacket packet;
	InputStream in;
	BufferedInputStream bufIn;
	OutputStream out;
	FileOutputStream fileOutput;
	/**
	 * serverInfo stays "unknown", which getServerInfo returns, until a subclass assigns a value.
	 */
	String mediaUrl, contentType, serverInfo="unknown", serverName = "";
	/**
	 * Dialog settings are static, so configurePasswordDialog changes the prompt for all sources at
	 * once.
	 */
	static String dialogTitle = "Authorization required!",
			dialogMessage = "Please enter username & password:",
			lookAndFeelName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	static ImageIcon dialogIcon = null;

	boolean ready, running2=true, connected2;
	// last setup error code, reported in the exception text
	int errorCode;

	public NetworkSource() throws Exception {
	}

	public String getServerInfo() {
		return serverInfo;
	}

	/**
	 * set connection timeout
	 */
	public static void setConnectionTimeout(int t_out) {
		// timeoutSet records that a value was chosen explicitly, which stops applyDefaultTimeout
		// from overriding connectTimeout later; nothing shown resets it.
		TIMEOUT = t_out;
		timeoutSet = true;
	}

	final void applyDefaultTimeout() {
		// Only fills in 30000 ms when setConnectionTimeout was never called; connectTimeout is
		// then used by createSocket2 and createSocket4.
		if(!timeoutSet)
			connectTimeout = 30000;
	}

	public static void setUserAgent(String agent) {
		NetworkSource.agentName = agent;
	}


	/**
	 * customize password prompt
	 * @param title			if null, old value will be used
	 * @param prompt		if null, old value will be used
	 * @param lookAndFeel	if null, old value will be used
	 * @param icon			if null, old value will be used
	 */
	public static void configurePasswordDialog(String title, String prompt, String lookAndFeel, ImageIcon icon) {
		if(title!=null)
			dialogTitle = title;
		if(prompt!=null)
			dialogMessage = prompt;
		if(lookAndFeel!=null)
			lookAndFeelName = lookAndFeel;
		if(icon!=null)
			dialogIcon = icon;
	}

	public static Object[] getPasswordDialogOptions() {
		// The order here (look and feel, message, title, icon) differs from the parameter order of
		// configurePasswordDialog, so callers must index the array accordingly.
		return new Object[]{lookAndFeelName, dialogMessage, dialogTitle, dialogIcon};
	}

	/**
	 * set default NetworkInterface
	 */
	public static void setNetworkInterface(NetworkInterface theInterface) {
		NetworkSource.theInterface = theInterface;
	}

	/**
	 * Returns the interface address that matches the local host address, or null if none does.
	 */
	public static InetAddress getDefaultInterfaceAddress() throws Exception {
		NetworkInterface inter;
		// Walks every interface and every address on it, returning the first whose textual address
		// equals that of InetAddress.getLocalHost.
		Enumeration inter_list = NetworkInterface.getNetworkInterfaces();

		while(inter_list.hasMoreElements()) {
			inter = (NetworkInterface)inter_list.nextElement();

			Enumeration addresses = inter.getInetAddresses();
			InetAddress addr;

			while(addresses.hasMoreElements() && (addr = (InetAddress)addresses.nextElement())!=null) {
				// The local host address is looked up again for each candidate; comparison is on
				// the string form, case-insensitively.
				if(addr.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
					return addr;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the Content-Length header value from a server response, -1 if it can't be read.
	 */
	static int resolveHostAddress(String svr_resp) {
		try {
			// The header name is located in a lower-cased copy so any capitalisation matches, and
			// the same index is used on the original text; 15 is the length of "content-length:".
			// For "Content-Length: 512\r\n" the slice is " 512", trimmed and parsed to 512.
			int from = svr_resp.toLowerCase().indexOf("content-length:") + 15;
			int to = svr_resp.indexOf("\r\n", from);
			// Any parse or index failure, including a missing line break after the value, falls
			// through to -1.
			return new Integer(svr_resp.substring(from, to).trim());
		} catch (Exception e) {
		}
		return -1;
	}

	static String getRedirectUrl(String resp) throws Exception {

		// As above, the header is found case-insensitively and 9 skips "location:"; the value runs
		// to the next line break found by DSJUtils.getNextLineBreak and is trimmed of surrounding
		// spaces.
		int from = resp.toLowerCase().indexOf("location:") + 9;
		int to = DSJUtils.getNextLineBreak(resp, from);

		if (from < 0 || to < 0)
			throw new DSJException("can't read redirect url", -1);

		String url = resp.substring(from, to).trim();

		DSJUtils.logln(2, "Redirect, streamlocation " + url);
		return url;
	}

	final String[] promptForCredentials() {

		LookAndFeel lnf = null;
		// Swaps in the configured look and feel just for the dialog; failures are ignored and the
		// current one stays.
		try {
			lnf = UIManager.getLookAndFeel();
			UIManager.setLookAndFeel(lookAndFeelName);
		} catch (Exception e) {
		}

		JLabel targetLocation = new JLabel(dialogMessage);
		// Starts with a single space, which the trim on return removes if the user types nothing
		// else.
		final JTextField userName = new JTextField(" ");
		// Moves keyboard focus into the user name field once the dialog shows it.
		userName.addComponentListener(new ComponentAdapter() {
			public final void componentShown(final ComponentEvent ce) {
				userName.requestFocusInWindow();
			}
		});
		JPasswordField password = new JPasswordField();

		int choice = JOptionPane.showConfirmDialog(null, new Object[]{targetLocation, userName, password}, dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
		// Restores the previous look and feel whatever the user chose, before the result is
		// evaluated.
		if (lnf != null)
			try {
				UIManager.setLookAndFeel(lnf);
			} catch (Exception e) {
			}
		// Closing the dialog gives a choice other than OK, so it is treated like Cancel and raises
		// error code -210.
		if (choice == JOptionPane.OK_OPTION)
			return new String[]{userName.getText().trim(), new String(password.getPassword()).trim()};
		else
			throw new DSJException("User cancelled", -210);
	}


	/**
	 * [0]=user name, [1]=password, [2]=URL without credentials, [3]=user:password
	 */
	final String[] parseCredentials(String url) {
		String[] credentials = null;

		try {
			if (url.indexOf("?username=") != -1) {
				credentials = new String[4];
				credentials[0] = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
				credentials[1] = url.substring(url.indexOf("password=") + 9);
				credentials[2] = url.substring(0, url.indexOf("?username="));
				credentials[3] = credentials[0] + ":" + credentials[1];
			}
			if (url.indexOf("@") != -1) {
				credentials = new String[4];
				credentials[0] = url.substring(url.indexOf("://") + 3, url.indexOf(":", url.indexOf("://") + 3));
				credentials[1] = url.substring(url.indexOf(":", url.indexOf("://") + 3) + 1, url.indexOf("@"));
				credentials[2] = extractUrlPart(url, 0, "http://") + url.substring(url.indexOf("@") + 1);
				credentials[3] = credentials[0] + ":" + credentials[1];
			}
		} catch (Exception e) {
			DSJUtils.logln(1, "error reading credentials: " + e.toString());
		}
		// Null when neither form is present; after a parse exception the array filled so far is
		// returned, possibly with null slots.
		return credentials;
	}


	static String[] parseDsjQuery(String url) {
		if (url.indexOf("&dsj:") != -1 || url.indexOf("?dsj:") != -1) {
			try {
				String query = url.substring(url.indexOf("dsj:") + 4);
				return query.split("&");
			} catch (Exception e) {
				DSJUtils.logln("failed to split dsj query string: " + e.toString());
			}
		}
		return null;
	}

	static float getFloatParam(String[] query, String key) {
		// Returns the first key=value entry whose key matches case-insensitively; malformed
		// entries are reported and skipped, and -1 means not found.
		for (int i = 0; i < query.length; i++) {
			try {
				String[] param = query[i].split("=");
				if (param[0].equalsIgnoreCase(key)) {
					return new Float(param[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Flags arrive already set and are only ever OR-ed, so no bit is cleared; unknown keys and
	 * values other than "true" (any case) are ignored, as is a key with no value. For flags 0 and
	 * "NO_AUDIO=true&FORCE_TCP=true" the result is 0x800 | 0x10 = 0x810.
	 */
	static int parseUrlFlags(int flags, String query) {
		try {
			DSJUtils.log(5, "parsing url flags, in: " + flags);
			String[] meta = query.split("&");
			String[] item;
			for (int i = 0; i < meta.length; i++) {
				item = meta[i].split("=");
				if (item[0].equalsIgnoreCase("LIVE_SRC")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= LIVE_SRC;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("FORCE_SDP_FRAMERATE")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x10000;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("NO_RTCP")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x1000;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("FORCE_TCP")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x10;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("FORCE_MULTICAST")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x400;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("NO_AUDIO")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x800;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("KF_NOTIFY")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= KF_NOTIFY;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("READ_USER_DATA")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= READ_USER_DATA;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("NO_USER_PROMPT")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= NO_USER_PROMPT;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("UDP_UNCONNECTED")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= UDP_UNCONNECTED;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("FORCE_SDP_IP")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x20000;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("H264_FASTSTART")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= H264_FASTSTART;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("H264_OMMIT_SPS")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= H264_OMMIT_SPS;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("H264_FORCE_INLINE_SPS")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= H264_FORCE_INLINE_SPS;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("H264_PASS_INLINE_SPS")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= H264_PASS_INLINE_SPS;
						}
					} catch (Exception e) {
					}
				} else if (item[0].equalsIgnoreCase("IGNORE_PKT_SSRC")) {
					try {
						if (item[1].equalsIgnoreCase("true")) {
							flags |= 0x400000;
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		DSJUtils.logln(5, ", out: " + flags);
		return flags;
	}

	static boolean isLocalAddress(String mAddress) throws Exception {
		return mAddress.indexOf("127.0.0.1") > -1 || mAddress.equalsIgnoreCase("localhost") || InetAddress.getLocalHost().getHostAddress().indexOf(mAddress.substring(0, mAddress.lastIndexOf("."))) != -1;
	}

	/**
	 * These values are bits OR-ed into the flags word by parseUrlFlags.
	 */
	public static final int LIVE_SRC = 0x80;
	public static final int KF_NOTIFY = 0x200;
	public static final int READ_USER_DATA = 0x2000;
	public static final int NO_USER_PROMPT = 0x4000;
	public static final int UDP_UNCONNECTED = 0x8000;
    /**
     * Same bit as H264_FASTSTART, so either name sets and tests the same flag.
     */
    public static final int FASTSTART = 0x40000;
	public static final int H264_FASTSTART = 0x40000;
	public static final int H264_OMMIT_SPS = 0x80000;
	public static final int H264_FORCE_INLINE_SPS = 0x100000;
	public static final int H264_PASS_INLINE_SPS = 0x200000;
	/**
	 * These event bits overlap the flag bits above (0x80 is both LIVE_SRC and STARVING, 0x10 is
	 * also the FORCE_TCP flag), so the two sets are only told apart by context.
	 */
	public static final int CONNECTION_TIMEOUT = 0x00000002;
	public static final int RECEIVE_TIMEOUT = 0x00000004;
	public static final int BUFFER_OVERFLOW = 0x00000008;
	public static final int RTCP_RECEIVE_ERROR = 0x00000010;
	public static final int SEEK_FAILURE = 0x00000020;
	public static final int MAX_DURATION = 0x00000040;
	public static final int STARVING = 0x00000080;
	public static final int SOCKET_ERROR = 0x00000100;

	public static final int MAX_FRAME_TIME = 1, MAX_BUFFER_TIME = 2;
	/**
	 * Chosen apart from 1 and 2 so the three constraint selectors stay distinct in the switch
	 * statements.
	 */
	public static final int IDLE_TIMEOUT = 0x21;

	/**
	 * Defaults in milliseconds: 5000 frame, 3000 buffer, 1500 idle.
	 */
	private static int maxFrameTime = 5000;

	static int maxBufferTime = 3000, idleTimeout = 1500;

	/**
	 * Set a time constraint (MAX_FRAME_TIME, MAX_BUFFER_TIME or IDLE_TIMEOUT).
	 * @param constraint
	 * @param ms
	 */
	public static void setTimeConstraint(int constraint, int ms) {
		// An unknown constraint id is silently ignored; the value is not range-checked.
		switch(constraint) {
			case MAX_FRAME_TIME:	maxFrameTime = ms;	break;
			case MAX_BUFFER_TIME:	maxBufferTime = ms;	break;
			case IDLE_TIMEOUT:	idleTimeout = ms;	break;
		}
	}

	/**
	 * Query current values
	 * @param constraint
	 * @return constraint value in ms, -1 for an unknown constraint
	 */
	public static int getTimeConstraint(int constraint) {
		switch(constraint) {
			case MAX_FRAME_TIME:	return maxFrameTime;
			case MAX_BUFFER_TIME:	return maxBufferTime;
			case IDLE_TIMEOUT:	return idleTimeout;
		}
		return -1;
	}

	public static void setHTTPConnector(HTTPConnector connector) {
		NetworkSource.httpConnector = connector;
	}

	/**
	 * Open a connection using default connector or connector passed through setHTTPConnector.
	 */
	static HttpURLConnection openHttpConnection(URL url) throws Exception {
		// The default path casts whatever URL.openConnection returns, so a URL whose protocol is
		// not HTTP fails with ClassCastException.
		return httpConnector==null ? (HttpURLConnection)url.openConnection() : httpConnector.createConnection(url);
	}

	public static void setSocketFactory(SocketFactory factory) {
		NetworkSource.socketFactory = factory;
	}

	static SocketFactory getSocketFactory() {
		return socketFactory;
	}

	/**
	 * creates host-name based socket
	 */
	final Socket createSocket2(String host, int port) throws IOException {
		// The default path creates an unconnected socket first so connect can honour
		// connectTimeout; an installed factory's connecting createSocket is used without that
		// timeout.
		if(socketFactory==null) {
            Socket s = SocketFactory.getDefault().createSocket();
			s.connect(new InetSocketAddress(host, port) ,connectTimeout);
			return s;
		} else
			return socketFactory.createSocket(host, port);
	}

	/**
	 * creates address based socket
	 */
	final Socket createSocket4(InetAddress inet, int port) throws IOException {
		if(socketFactory==null) {
            Socket s = SocketFactory.getDefault().createSocket();
			s.connect(new InetSocketAddress(inet, port), connectTimeout);
			return s;
		} else
			return socketFactory.createSocket(inet, port);
	}

	/**
	 * creates address + local address based socket
	 */
	static Socket createSocket3(InetAddress inet, int port, InetAddress localInet, int localPort) throws IOException {
		// Binds the given local address and port; neither path applies connectTimeout here.
		if(socketFactory==null)
			return SocketFactory.getDefault().createSocket(inet, port, localInet, localPort);
		else
			return socketFactory.createSocket(inet, port, localInet, localPort);
	}

	private static boolean timeoutSet;
}
