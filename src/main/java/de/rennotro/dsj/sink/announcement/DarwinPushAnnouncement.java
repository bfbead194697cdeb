/*
 * Pushes a session description to an RTSP server and runs the setup exchange over one TCP
 * connection. The exchange is ANNOUNCE (repeated once with credentials after a 401), then OPTIONS,
 * one SETUP per media section, then RECORD or PLAY, with TEARDOWN sent by close.
 * createAnnouncement sends the first request, and handleResponse reads each reply and recursively
 * sends the next request, picking its step from a state constant. The CSeq counter, session id,
 * track index, credentials and the reused request buffer are fields shared across these calls.
 * setSocket and setParameter take effect only if called before createAnnouncement.
 */
package de.rennotro.dsj.sink.announcement;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.NetworkSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Announces a stream to an RTSP server in push mode (ANNOUNCE, OPTIONS, SETUP,
 * RECORD / PLAY). URL idiom: [<strong>rtsp:</strong>]//<host>:554/<sdpname>
 */
final class DarwinPushAnnouncement extends StreamAnnouncement {
	// states of the request / response sequence
	private static final int STATE_AUTH_REQUIRED = -1;
	/**
	 * Each constant names the step just requested, so handleResponse knows which reply it is
	 * reading: HANDSHAKE_0 follows OPTIONS, HANDSHAKE_1 follows SETUP and HANDSHAKE_2 follows
	 * RECORD or PLAY. A 401 reply replaces any of them with STATE_AUTH_REQUIRED.
	 */
	private static final int STATE_ANNOUNCE_REQUESTED = 1;
	private static final int STATE_HANDSHAKE_0 = 2;
	private static final int STATE_HANDSHAKE_1 = 3;
	private static final int STATE_HANDSHAKE_2 = 4;

	private int port;
	private InetAddress address;
	/**
	 * Incremented on every request sent, including the authorized ANNOUNCE retry and TEARDOWN, so
	 * each request carries a distinct CSeq.
	 */
	private int cseqCounter = 1;
	/**
	 * trackCount is the number of media sections in the SDP. trackIndex counts the SETUP requests
	 * sent so far and selects the track id and channel or port pair of the next one.
	 */
	private int trackCount;
	private int trackIndex;
	private String sdp;
	/**
	 * interleaved is 1 for RTP over the RTSP TCP connection and 0 for UDP; clientPort is the first
	 * UDP port of the client port pairs.
	 */
	private int flags, interleaved = 1, clientPort = -1;
	/**
	 * response holds the text of the last reply read, and handleResponse reuses it while
	 * responsePending is set.
	 */
	private String response, nonce;
	private String realm;
	private String authScheme;
	private String username, password;
	private String uri;
	private String sdpName = "/dsj_RTPSink.sdp";
	private String session;
	private boolean authorized, basicAuth;
	/**
	 * When true, the next handleResponse call skips the socket read and re-examines the stored
	 * response; the SETUP loop uses this to move to the next track without a new read.
	 */
	private boolean responsePending;
	private boolean closed;
	private boolean record;
	/**
	 * Each reply is taken from a single read of at most 1500 bytes.
	 */
	private byte[] buffer = new byte[1500];
	private StringBuffer request = new StringBuffer();
	private Socket socket;
	private InputStream input;
	private OutputStream output;

	/**
	 * Constructor
	 * 
	 * @param url
	 *            host and sdpName in idiom: &lt;host&gt;:554/&lt;sdpName&gt;
	 * @throws Exception
	 *             unspecified trouble
	 */
	DarwinPushAnnouncement(String url) throws Exception {
		this.target = url;
		this.type = 2;
		if (url == null)
			url = "127.0.0.1:554";
		address = InetAddress
				.getByName(DSJUtils.parseURL(url, 1, "127.0.0.1"));
		port = Integer.parseInt(DSJUtils.parseURL(url, 2, "554"));
		url = DSJUtils.parseURL(url, 4, "dsj_RTPSink.sdp");
		// A leading slash is ensured because sdpName is appended directly after the port in the
		// request URI; for example, "live.sdp" becomes "/live.sdp".
		if (url.indexOf("/") == 0)
			sdpName = url;
		else
			sdpName = "/" + url;
	}

	/**
	 * Associate an already connected socket to use instead of a self-created one
	 * 
	 * @param socket
	 *            any <i>already connected</i> socket (will run on input stream),
	 *            null for self-created socket
	 */
	public final void setSocket(Socket socket) {
		// Any failure is swallowed; with a null argument getInputStream throws, socket stays null,
		// and createAnnouncement then opens its own connection.
		try {
			this.socket = socket;
			this.input = this.socket.getInputStream();
			this.output = this.socket.getOutputStream();
		} catch (Exception e) {
		}
	}

	/**
	 * Accepts "username", "password" and "sdpname", other parameters are passed
	 * on to the superclass.
	 * 
	 * @param param
	 *            parameter name
	 * @param val
	 *            associated value
	 */
	public final void setParameter(String param, String val) {
		// Parameter names are trimmed and matched case-insensitively, and values are trimmed.
		if (param.trim().equalsIgnoreCase("username")) {
			username = val.trim();
			return;
		} else if (param.trim().equalsIgnoreCase("password")) {
			password = val.trim();
			return;
		} else if (param.trim().equalsIgnoreCase("sdpname")) {
			// A slash is always prepended here, so the value is expected without one.
			sdpName = "/" + val.trim();
			return;
		}
		super.setParameter(param, val);
	}

	/**
	 * Announces the session using interleaved transport.
	 * 
	 * @param sdp
	 *            session description to announce
	 * @throws Exception
	 *             unspecified trouble
	 */
	public final void createAnnouncement(String sdp) throws Exception {
		// 0x80 selects interleaved TCP transport without the record flag, so the exchange ends
		// with PLAY; the client port -1 is not used for interleaved transport.
		createAnnouncement(sdp, new int[] { 0x80, -1 });
	}

	/**
	 * [see {@link #createAnnouncement(String)}]
	 * 
	 * @param sdp
	 *            session description to announce
	 * @param info
	 *            flags (0x80 interleaved, 0x100 record) and client port
	 * @throws Exception
	 *             unspecified trouble
	 */
	public final void createAnnouncement(String sdp, int[] info) throws Exception {
		this.sdp = sdp;
		this.flags = info[0];
		this.interleaved = (flags & 0x80) != 0 ? 1 : 0;
		this.record = (flags & 0x100) != 0;

		this.clientPort = info[1];
		// Splitting on "m=" yields one piece more than there are media sections; an SDP with an
		// audio line and a video line gives 3 pieces, so trackCount is 2.
		trackCount = this.sdp.split("m=").length - 1;
		// The URI uses the numeric host address and is reused by every later request.
		uri = "rtsp://" + address.getHostAddress() + ":" + port + sdpName;
		// A new connection is opened only if setSocket did not provide one.
		if (socket == null) {
			socket = new Socket(address.getHostAddress(), port);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}

		request.append("ANNOUNCE " + uri + " RTSP/1.0" + "\r\n");
		request.append("CSeq: " + cseqCounter++ + "\r\n");
		request.append("Content-Type: application/sdp\r\n");
		// When the superclass holds extra attributes, they are inserted after the session-level
		// part and before the first "m=" section. this.sdp is replaced by the merged text so that
		// an authorized retry sends the same body.
		if (attributes == null) {
			// Content-Length counts string characters; this equals the bytes written by getBytes
			// only where each character encodes to a single byte.
			request.append("Content-Length: " + this.sdp.length() + "\r\n" + "\r\n");
			request.append(this.sdp);
		} else {// insert additional session-level lines before the media sections
			String[] thisSDP = this.sdp.split("m=");
			this.sdp = thisSDP[0] + attributes;
			for (int i = 1; i < thisSDP.length; i++)
				this.sdp += "m=" + thisSDP[i];
			request.append("Content-Length: " + this.sdp.length() + "\r\n" + "\r\n");
			request.append(this.sdp);
		}
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, request.toString() + "\r\n");
		output.write(request.toString().getBytes());
		output.flush();
		// This call drives the whole exchange through recursion and returns 0 only once PLAY or
		// RECORD has been accepted.
		int code = handleResponse(STATE_ANNOUNCE_REQUESTED);
		// -1 means the server asked for authorization and credentials are now set, so ANNOUNCE is
		// rebuilt with an Authorization header. Only one retry is made, and a second 401 ends in
		// the exception below.
		if (code == -1) {
			// build authorized ANNOUNCE request
			request.setLength(0);
			request.append("ANNOUNCE " + uri + " RTSP/1.0" + "\r\n");
			request.append("CSeq: " + cseqCounter++ + "\r\n");
			request.append(buildAuthHeader("ANNOUNCE") + "\r\n");
			request.append("Content-Type: application/sdp\r\n");
			request.append("Content-Length: " + this.sdp.length() + "\r\n" + "\r\n");
			request.append(this.sdp);
			DSJUtils.logln(2, ">> - to server\n" + request.toString());
			output.write(request.toString().getBytes());
			code = handleResponse(STATE_ANNOUNCE_REQUESTED);
		}
		// Any negative code ends the announcement with the last server reply as the message.
		if (code < 0)
			throw new DSJException(response, code);
	}

	/**
	 * Terminate RTSP connection
	 */
	public final void close() {
		// The closed flag makes repeated calls send TEARDOWN only once.
		if (closed)
			return;
		closed = true;
		request.setLength(0);
		request.append("TEARDOWN " + uri + " RTSP/1.0" + "\r\n");
		request.append("CSeq: " + cseqCounter++ + "\r\n");
		request.append("Session: " + session + "\r\n");
		request.append("UserAgent: dsj_RTPSink (dsj " + DSEnvironment.getJarVersion()
				+ ")" + "\r\n");
		if (authorized)
			request.append(buildAuthHeader("TEARDOWN") + "\r\n");
		request.append("\r\n");
		DSJUtils.logln(2, ">> - to server\n" + request.toString());
		// Write failures are ignored so that the socket is still closed.
		try {
			output.write(request.toString().getBytes());
			output.flush();
		} catch (IOException ioe) {
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Wrap Authorization header.
	 * 
	 * @param command
	 *            command that is wrapped
	 * @return complete auth request header line (empty string if not authorized)
	 */
	private String buildAuthHeader(String command) {
		if (!authorized)
			return "";
		// The scheme comes from the challenge through basicAuth, and sdpName is passed as the
		// request path.
		return digestAuthorization(command, username, password, nonce, realm, sdpName,
				basicAuth);
	}

	/**
	 * Handle server response.
	 * 
	 * @param state
	 *            request state
	 * @return 0 on success, -1 if authorization is required, other negative
	 *         values on error
	 * @throws Exception
	 *             unspecified trouble
	 */
	private int handleResponse(int state) throws Exception {
		int r;
		// A new reply is read only when none is pending; end of stream is reported as an
		// exception.
		if (!responsePending) {
			if ((r = input.read(buffer)) >= 0) {
				this.response = new String(buffer, 0, r);
				DSJUtils.logln(2, "<< from server:\n" + response);
			} else
				throw new DSJException("PushAnnounce: Error, no server response", -1);
		}
		responsePending = false;
		// A 401 anywhere in the reply overrides the expected step.
		if (response.indexOf("RTSP/1.0 401") != -1)
			state = STATE_AUTH_REQUIRED;

		switch (state) {
		case STATE_ANNOUNCE_REQUESTED:
			// A 3xx redirect throws with code -39; any other non-200 reply returns -2.
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				if (response.indexOf("RTSP/1.0 30") != -1)
					throw new DSJException(
									"Stream redirection is not supported yet...", -39);
				DSJUtils.logln("ANNOUNCE failed: " + response);
				return -2;
			} else {
				// ANNOUNCE accepted, continue with OPTIONS
				request.setLength(0);
				request.append("OPTIONS " + uri + " RTSP/1.0" + "\r\n");
				request.append("CSeq: " + cseqCounter++ + "\r\n");
				request.append("UserAgent: dsj_RTPSink (dsj "
						+ DSEnvironment.getJarVersion() + ")" + "\r\n");
				if (authorized)
					request.append(buildAuthHeader("OPTIONS") + "\r\n");
				DSJUtils.logln(2, ">> - to server\n" + request.toString());
				// The extra line break ends the header block, since OPTIONS has no body.
				output.write((request.toString() + "\r\n").getBytes());
				return handleResponse(STATE_HANDSHAKE_0);
			}
		case STATE_AUTH_REQUIRED:
			// The 17 characters of "WWW-Authenticate:" are skipped. From Digest realm="x",
			// nonce="y" this gives scheme Digest, realm x and nonce y. A parse failure is printed
			// and leaves earlier values in place.
			String auth = response.substring(response.indexOf("WWW-Authenticate:") + 17)
					.trim();
			try {
				authScheme = auth.substring(0, auth.indexOf(" ")).trim();
				basicAuth = authScheme.equalsIgnoreCase("basic");
				realm = auth
						.substring(auth.indexOf("realm=\"") + 7,
								auth.indexOf("\"", auth.indexOf("realm") + 8)).trim();
				nonce = auth
						.substring(auth.indexOf("nonce=\"") + 7,
								auth.indexOf("\"", auth.indexOf("nonce") + 8)).trim();
				DSJUtils.logln(1, "requires authorization: " + "scheme: "
						+ authScheme + ", realm: " + realm + ", nonce: " + nonce);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Credentials set through setParameter are used when both are present; otherwise a
			// Swing dialog asks for them. In that dialog the options array supplies the look and
			// feel, label, title and icon. Cancelling throws, and after the first success no
			// further prompt is shown.
			if (!authorized) {
				if (username != null && password != null)
					authorized = true;
				else {
					LookAndFeel oldLF = null;
					Object[] opts = NetworkSource.getPasswordDialogOptions();
					try {
						oldLF = UIManager.getLookAndFeel();
						UIManager.setLookAndFeel((String) opts[0]);
					} catch (Exception err) {
					}
					JLabel label = new JLabel((String) opts[1]);
					JTextField name = new JTextField();
					JPasswordField pass = new JPasswordField();
					int resp = JOptionPane.showConfirmDialog(null, new Object[] { label,
							name, pass }, (String) opts[2], JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, (ImageIcon) opts[3]);
					if (oldLF != null) {
						try {
							UIManager.setLookAndFeel(oldLF);
						} catch (Exception err) {
						}
					}
					if (resp == JOptionPane.OK_OPTION) {
						password = new String(pass.getPassword()).trim();
						username = name.getText().trim();
						authorized = true;
					} else
						throw new IOException("invalid username / password");
				}
			}
			// caller repeats the request with credentials
			return -1;
		case STATE_HANDSHAKE_0:
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln("OPTIONS failed: " + response);
				return -2;
			}
			// build SETUP request for the next track
			request.setLength(0);
			// Track ids start at 1. For trackIndex 0 the request carries trackID=1 with
			// interleaved channels 0-1, and for trackIndex 1 it carries trackID=2 with 2-3. Over
			// UDP with clientPort 5000, the second track asks for ports 5002-5003.
			request.append("SETUP " + uri + "/trackID=" + (trackIndex + 1) + " RTSP/1.0"
					+ "\r\n");
			request.append("CSeq: " + cseqCounter++ + "\r\n");
			if (session != null)
				request.append("Session: " + session + "\r\n");
			if (interleaved == 1)
				request.append("Transport: RTP/AVP/TCP;unicast;mode="
						+ (record ? "record" : "receive") + ";interleaved="
						+ ((trackIndex) << 1) + "-" + ((trackIndex << 1) + 1) + "\r\n");
			else
				request.append("Transport: RTP/AVP;unicast;mode="
						+ (record ? "record" : "receive") + ";client_port="
						+ (clientPort + (trackIndex << 1)) + "-"
						+ (clientPort + 1 + (trackIndex << 1)) + "\r\n");
			request.append("UserAgent: dsj_RTPSink (dsj " + DSEnvironment.getJarVersion()
					+ ")" + "\r\n");
			if (authorized)
				request.append(buildAuthHeader("SETUP") + "\r\n");
			// The index is incremented before the reply is read, so in STATE_HANDSHAKE_1
			// trackIndex - 1 is the track just set up.
			trackIndex++;
			DSJUtils.logln(2, ">> - to server\n" + request.toString());
			output.write((request.toString() + "\r\n").getBytes());
			return handleResponse(STATE_HANDSHAKE_1);
		case STATE_HANDSHAKE_1:
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln("SETUP failed: " + response);
				return -3;
			} else {
				String respStr = response;
				String sp = "server_port=";
				// The value after "server_port=" up to the line break is cut at ";" and stripped
				// of quotes. For example, "6970-6971;ssrc=1" yields 6970 and 6971, stored in the
				// superclass serverPorts at slots 2*(trackIndex-1) and the slot after it.
				respStr = respStr.indexOf(sp) < 0 ? null : respStr
						.substring(respStr.indexOf(sp) + sp.length(), DSJUtils
								.getNextLineBreak(respStr,
										respStr.indexOf(sp) + sp.length())).trim();
				if (respStr != null) {
					if (respStr.indexOf(";") != -1)
						respStr = respStr.substring(0, respStr.indexOf(";"));
					if (respStr.indexOf("\"") == 0)
						respStr = respStr.substring(1);
					if (respStr.indexOf("\"") != -1)
						respStr = respStr.substring(0, respStr.indexOf("\""));
					String[] ports = respStr.split("-");
					for (int i = 0; i < ports.length; i++)
						this.serverPorts[((trackIndex - 1) << 1) + i] = Integer
								.parseInt(ports[i]);
				}
				// For another track, the pending flag makes STATE_HANDSHAKE_0 re-check this SETUP
				// reply instead of reading, so the next SETUP follows without another OPTIONS.
				if (trackIndex < trackCount) { // next track
					responsePending = true;
					if (session == null && response.indexOf("Session") != -1) {
						// The session id runs from "Session: " to the end of its line, and
						// parameters after ";" such as a timeout are dropped. Only the first id
						// seen is kept.
						session = response.substring(
								response.indexOf("Session: ") + 9,
								response.indexOf("\r\n",
										response.indexOf("Session: ")));
						if (session.indexOf(";") != -1)
							session = session.substring(0, session.indexOf(";"));
					}
					return handleResponse(STATE_HANDSHAKE_0);
				} else {
					if (session == null && response.indexOf("Session") != -1) {
						session = response.substring(
								response.indexOf("Session: ") + 9,
								response.indexOf("\r\n",
										response.indexOf("Session: ")));
						if (session.indexOf(";") != -1)
							session = session.substring(0, session.indexOf(";"));
					}
					// After the last SETUP, RECORD is sent when the record flag was given and PLAY
					// otherwise, starting at time 0.
					request.setLength(0);
					request.append((record ? "RECORD " : "PLAY ") + uri + " RTSP/1.0"
							+ "\r\n");
					request.append("CSeq: " + cseqCounter++ + "\r\n");
					request.append("Session: " + session + "\r\n");
					request.append("Range: npt=0.000-\r\n");
					request.append("UserAgent: dsj_RTPSink (dsj "
							+ DSEnvironment.getJarVersion() + ")" + "\r\n");
					if (authorized)
						request.append(buildAuthHeader(record ? "RECORD" : "PLAY")
								+ "\r\n");
					DSJUtils.logln(2, ">> - to server\n"
							+ request.toString());
					output.write((request.toString() + "\r\n").getBytes());
					return handleResponse(STATE_HANDSHAKE_2);
				}
			}
		case STATE_HANDSHAKE_2:
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln("PLAY / RECORD failed: " + response);
				return -4;
			}
			// An accepted PLAY or RECORD falls through to return 0, which ends the recursion.
			break;
		default:
			break;
		}
		return 0;
	}

}
