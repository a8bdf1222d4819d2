package com.dormelio.jinx.client;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.JinxAccessDeniedException;
import com.dormelio.jinx.JinxConferenceLockedException;
import com.dormelio.jinx.JinxConferenceNotFoundException;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.JinxNameInUseException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TooManyListenersException;

public class Dialer
{
	public static final int TIMEOUT = 120000; // 2 minutes

	I18n i18n = I18n.create(this);

	URLString url = null;
	ConnectionClass cls = ConnectionClass.LAN;
	ClientAuthenticator auth = null;
	SSLTargetQuery targetQuery = null;
	Caller caller = null;

	long bestTO = 10000;
	long anyTO = 60000;

	InputStream in;
	OutputStream out;
	DataInputStream dataIn;
	DataOutputStream dataOut;

	CallStatusListener listener = null;

	private final Object lock = new Object();

	// -32767 marks that no Jinx address has been assigned yet
	short jinxAddr = -32767;

	public Dialer()
	{
	}

	public void setURL(URLString url) throws MalformedURLException
	{
		if (url.getHost() == null)
			throw new MalformedURLException(i18n.getString(StringsProperties.DIALER_EMPTYHOST));
		// The URL passed in is itself changed.
		if (url.getPort() <= 0)
			url.setPort(Caller.DEFAULT_PORT);
		if (url.getName() == null)
			throw new MalformedURLException(i18n.getString(StringsProperties.DIALER_EMPTYPATH));
		this.url = url;
	}

	public URLString getURL()
	{
		return this.url;
	}

	public void setAuthenticator(ClientAuthenticator auth)
	{
		this.auth = auth;
	}

	public ClientAuthenticator getAuthenticator()
	{
		return this.auth;
	}

	public void setConnectionClass(ConnectionClass cls)
	{
		this.cls = cls;
	}

	public ConnectionClass getConnectionClass()
	{
		return this.cls;
	}

	/**
	 * Set the timeouts for the "best so far" and "anything" connection timeout
	 * settings.
	 *
	 * @param bestTimeout
	 *            Time in milliseconds, counted from the start of dialing, to
	 *            wait once a call has connected before aborting all calls that
	 *            haven't returned. A value of less than zero means to wait
	 *            indefinitely for all calls to finish.
	 * @param anyTimeout
	 *            Time in milliseconds to wait for a call to connect before
	 *            aborting all calls
	 */
	public void setTimeouts(long bestTimeout, long anyTimeout)
	{
		this.bestTO = bestTimeout;
		this.anyTO = anyTimeout;
	}

	/**
	 * Set the {@link SSLTargetQuery SSLTargetQuery} used to perform secure
	 * connection verification.
	 *
	 * @param query
	 *            The target query
	 */
	public void setTargetQuery(SSLTargetQuery query)
	{
		this.targetQuery = query;
	}

	public void addCallStatusListener(CallStatusListener lst)
			throws TooManyListenersException
	{
		if (this.listener != null)
		{
			throw new TooManyListenersException(
					"Only 1 CallStatusListener allowed per call.");
		}
		this.listener = lst;
	}

	public void removeCallStatusListener(CallStatusListener lst)
	{
		if (this.listener == lst)
			this.listener = null;
	}

	/**
	 * Notifies the registered listener of a change in the progress of the
	 * call, logging anything it throws.
	 */
	private void fireStatusChange(int state, Caller caller)
	{
		if (this.listener == null)
			return;
		try
		{
			// Anything the listener throws is logged, so a faulty listener cannot interrupt
			// dialing.
			this.listener
					.callStatusChanged(new CallStatusEvent(this, state, caller));
		}
		catch (Throwable th)
		{
			LogSupport.exception(this, "fireStatusChanged", th, true);
		}
	}

	public Caller getCaller()
	{
		return this.caller;
	}

	/**
	 * @param callers
	 * @return the transceiver connected to the joined conference
	 */
	public NetworkTransceiver connect(Caller[] callers)
			throws JinxConnectionException, UnknownHostException, IOException
	{
		int version = ClientAuthenticator.AUTH_VERSION_2_0;
		String device = Platform.getDeviceCode();

		// Verify our arguments
		if (this.url == null)
			throw new JinxConnectionException("No URL specified to dial.");

		if (this.auth == null)
			throw new JinxConnectionException(
					"No authenticator specified for call.");
		String name = this.auth.getName();

		Endpoint endpoint = getEndpoint(this.url, callers);
		// A failed handshake closes the connection before its exception is passed on.
		try
		{
			// Each blocking read waits at most TIMEOUT (two minutes) before failing.
			endpoint.setSoTimeout(TIMEOUT);
			endpoint.setTcpNoDelay(false);
			this.in = endpoint.getInputStream();
			this.out = endpoint.getOutputStream();
			this.dataIn = new DataInputStream(this.in);
			this.dataOut = new DataOutputStream(this.out);

			boolean retry = true;
			while (retry)
			{
				retry = false;
				// The first pass offers 2.0 with the device code. A 303 reply drops the offer to 1.0
				// and retries once. A second 303 is an error.
				switch (version)
				{
					case ClientAuthenticator.AUTH_VERSION_2_0:
						writeLine("protocol 2.0 " + this.caller.getURL().getProtocol()
								+ " " + device);
						break;
					default:
						writeLine("protocol " + this.caller.getURL().getProtocol());
						break;
				}

				AuthResponse resp = readResponse();
				switch (resp.getResponseCode())
				{
					case 200: // 200 OK
						// A jinxssl caller requires the server to answer 202. A plain 200 closes the
						// connection instead of continuing unencrypted.
						if (this.caller.getURL().getProtocol()
								.equalsIgnoreCase("jinxssl"))
						{
							// jinxssl requires the session to be upgraded to TLS
							endpoint.closeForce();
							throw new JinxConnectionException(
									"Server did not start TLS for jinxssl connection.");
						}
						break;
					case 202: // 202 STARTTLS
						fireStatusChange(3, null);
						// The plain endpoint is wrapped for TLS and verified. The streams are rebuilt
						// because the old ones bypass the secure layer.
						endpoint = EndpointSecurity.secureClient(endpoint,
								this.caller.getURL().getHost(), this.caller
										.getURL().getPort());
						EndpointSecurity.verifyDestination(endpoint,
								this.caller.getURL().getHost(),
								this.targetQuery);
						endpoint.setSoTimeout(TIMEOUT);
						endpoint.setTcpNoDelay(false);
						this.in = endpoint.getInputStream();
						this.out = endpoint.getOutputStream();
						this.dataIn = new DataInputStream(this.in);
						this.dataOut = new DataOutputStream(this.out);
						fireStatusChange(4, null);
						break;
					case 303: // 303 PROTOCOL UNSUPPORTED
						if (version == ClientAuthenticator.AUTH_VERSION_2_0)
						{
							version = ClientAuthenticator.AUTH_VERSION_1_0;
							retry = true;
						}
						else
						{
							processErrorResponse(resp);
						}
						break;
					default:
						processErrorResponse(resp);
						break;
				}
			}

			fireStatusChange(5, null);

			// jinxAddr persists after a successful connect, so calling connect again on the same
			// Dialer sends, for example, "rejoin 17@room" instead of "join room".
			if (this.jinxAddr != -32767)
			{
				writeLine("rejoin " + this.jinxAddr + '@' + this.url.getName());
			}
			else
			{
				writeLine("join " + this.url.getName());
			}
			readResponse(301); // 301 READY FOR USER

			writeLine("user " + name);
			String challenge = readResponse(302); // 302 USER OK

			writeLine("resp "
					+ this.auth.getResponse(version, name, challenge, device));
			String address = readResponse(201); // 201 JOINED CONFERENCE

			try
			{
				// The server's address must fit a short (-32768 to 32767). Anything else closes the
				// connection.
				this.jinxAddr = Short.parseShort(address);
			}
			catch (Exception ex)
			{
				endpoint.closeForce();
				throw new JinxConnectionException("Syntax Error");
			}

			fireStatusChange(6, null);

			// Success!!!
			NetworkTransceiver transceiver = new NetworkTransceiver(null);
			try
			{
				// Buffer-size failures are ignored, and the transceiver uses whatever sizes the socket
				// has.
				endpoint.setSendBufferSize(65536);
				endpoint.setRecvBufferSize(65536);
			}
			catch (SocketException se)
			{
			}
			transceiver.connect(endpoint, this.jinxAddr, name,
					this.cls.getRecvBandwidth(), this.cls.getXmitBandwidth());
			return transceiver;
		}
		catch (IOException | JinxConnectionException ex)
		{
			endpoint.closeForce();
			throw ex;
		}
	}

	private AuthResponse readResponse() throws IOException
	{
		String line = readLine();
		return new AuthResponse(line);
	}

	private String readResponse(int expected) throws IOException,
			JinxConnectionException
	{
		AuthResponse resp = readResponse();
		if (resp.getResponseCode() == expected)
		{
			return resp.getResponseMessage();
		}

		// processErrorResponse throws for every code, so this null is never returned.
		processErrorResponse(resp);
		return null;
	}

	private void processErrorResponse(AuthResponse resp)
			throws JinxConnectionException
	{
		switch (resp.getResponseCode())
		{
			case 401: // 401 FAILED NO USER SPECIFIED
			case 406: // 406 FAILED INVALID USER SYNTAX
			case 407: // 407 FAILED INVALID USER CLASS
			case 409: // 409 PROTOCOL VIOLATION
				throw new JinxConnectionException(resp.getResponseMessage());
			case 402: // 402 FAILED USERNAME IN USE
				throw new JinxNameInUseException(resp.getResponseMessage());
			case 403: // 403 FAILED ACCESS DENIED
			case 408: // 408 FAILED MAX USERS
				throw new JinxAccessDeniedException(resp.getResponseMessage());
			case 404: // 404 FAILED CONFERENCE NOT FOUND
				throw new JinxConferenceNotFoundException(resp
						.getResponseMessage());
			case 405: // 405 FAILED TIMEOUT
				throw new JinxTimeoutException(resp.getResponseMessage());
			case 410: // 410 FAILED CONFERENCE LOCKED
				throw new JinxConferenceLockedException(resp
						.getResponseMessage());
			default:
				throw new JinxConnectionException(resp.getResponseMessage());
		}
	}

	private String readLine() throws InterruptedIOException, IOException
	{
		StringBuffer buf = new StringBuffer();
		char c;
		// readChar reads two bytes per character, matching writeChars in writeLine. There is no
		// length limit, and end of stream throws EOFException.
		while ((c = this.dataIn.readChar()) != '\n')
		{
			buf.append(c);
		}

		if (DebugFlags.CONNECTION.show())
			LogSupport.message(this, "readLine", "Recv: " + buf.toString());

		return buf.toString();
	}

	private void writeLine(String line) throws IOException
	{
		if (DebugFlags.CONNECTION.show())
		{
			// keep the authentication response out of the log
			String shown = line.startsWith("resp ") ? "resp ****" : line;
			LogSupport.message(this, "writeLine", "Sent: " + shown);
		}

		// Each character goes out as two bytes, followed by a two-byte '\n'.
		this.dataOut.writeChars(line);
		this.dataOut.writeChar('\n');
		this.dataOut.flush();
	}

	/**
	 * If no callers are given, a single default caller is used.
	 *
	 * @return the endpoint of the first caller to connect
	 */
	private Endpoint getEndpoint(URLString url, Caller[] theCallers)
			throws IOException
	{
		long start = System.currentTimeMillis();
		Endpoint endpoint = null;
		// The default caller comes from an empty spec: default port and the current proxy type.
		if (theCallers == null)
			theCallers = new Caller[]{Caller.getCaller("")};
		this.caller = null;

		fireStatusChange(1, null);

		Debug.lockEnter(this, "getEndpoint", "lock", this.lock);
		synchronized (this.lock)
		{
			// call them all and wait for one to connect
			boolean done = false;
			int best = -1;

			// Start all of the calls

			for (int i = 0; i < theCallers.length; i++)
			{
				theCallers[i].setTargetQuery(this.targetQuery);
				theCallers[i].setTimeout(this.anyTO);
				theCallers[i].start(url, this.lock);
			}

			while (!done)
			{
				long limit;
				if (best < 0)
					limit = this.anyTO;
				else
					limit = this.bestTO; // best so far has connected

				try
				{
					if (limit < 0)
					{ // wait indefinitely
						this.lock.wait();
					}
					else
					{
						// Both timeouts count from the start of dialing. With anyTO 60000 and
						// bestTO 10000, a first connection at 4 s leaves 6 s for preferred
						// callers. One at 15 s ends the wait at once.
						limit = start + limit - System.currentTimeMillis();
						if (limit > 0)
						{ // wait for remaining time
							this.lock.wait(limit);
						}
						else
						{ // time's up, abort all calls
							// abort finishes each pending caller, so the check below finds them
							// all done and the loop ends.
							abortPending(theCallers);
						}
					}
				}
				catch (InterruptedException ix)
				{ // cancelled, abort all calls and keep the interrupt
					abortPending(theCallers);
					Thread.currentThread().interrupt();
				}

				done = true;
				for (int i = 0; i < theCallers.length; i++)
				{
					if (theCallers[i].isDone())
					{
						if (theCallers[i].getEndpoint() != null)
						{ // this caller has connected
							if (best < 0)
							{ // the first one to connect
								best = i;
								// After the first connection the callers are given bestTO as their
								// timeout.
								for (int j = 0; j < theCallers.length; j++)
									theCallers[j].setTimeout(this.bestTO);
							}
							else if (i < best)
							{ // a preferred caller has connected
								best = i;
							}
						}
					}
					else
					{
						done = false;
					}
				}
				// Index 0 is the most preferred caller. Once it has connected, nothing later can
				// be better, so the rest are abandoned.
				if (best == 0 && !done)
				{
					// Our best caller is connected, so abort the rest
					for (int i = 1; i < theCallers.length; i++)
						theCallers[i].abort();
					done = true;
				}
			}

			// retrieve an endpoint from the best caller
			for (int i = 0; i < theCallers.length; i++)
			{
				Endpoint ep = theCallers[i].getEndpoint();
				if (ep != null)
				{
					if (endpoint == null)
					{
						this.caller = theCallers[i];
						endpoint = ep;
					}
					else
					{
						ep.closeForce();
					}
				}
			}
		}
		Debug.lockLeave(this, "getEndpoint", "lock", this.lock);

		if (endpoint == null)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(this.i18n.getString(StringsProperties.DIALER_CONNECTIONFAILED));
			for (int i = 0; i < theCallers.length; i++)
			{
				msg.append("\n     ");
				msg.append(theCallers[i]);
			}
			throw new IOException(msg.toString());
		}

		fireStatusChange(2, this.caller);

		// An "ssljinx" caller's endpoint is checked against the dialed host before any protocol
		// lines are exchanged.
		if (this.caller.getURL().getProtocol().equals("ssljinx"))
		{
			EndpointSecurity.verifyDestination(endpoint, this.url.getHost(),
					this.targetQuery);
		}

		return endpoint;
	}

	/**
	 * Aborts every caller that has not finished yet.
	 */
	private static void abortPending(Caller[] callers)
	{
		for (int i = 0; i < callers.length; i++)
		{
			if (!callers[i].isDone())
				callers[i].abort();
		}
	}
}
