package com.dormelio.jinx.client;

import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.ProxyUtils;
import com.dormelio.util.net.URLString;

import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A Caller tries to open a call to a remote host. Generally this involves
 * opening a socket.
 */
public abstract class Caller implements Cloneable
{
	/**
	 * Default Jinx port.
	 */
	public static final int DEFAULT_PORT = 2187;

	public static final String STATE_PROPERTY = "state";

	public static final String STATE_IDLE = "idle";
	public static final String STATE_WORKING = "working";
	public static final String STATE_FAILED = "failed";
	public static final String STATE_CONNECTED = "connected";

	protected URLString url = null;
	protected String host = null;
	protected int port = -1;
	private int portOverride = -1;
	private String protoOverride = null;
	private Endpoint endpoint = null;
	private long timeout = 0;
	private Object lock = new Object();
	private boolean done = false;
	private String reason = null;

	protected I18n i18n;

	/**
	 * The SSLTargetQuery object used to perform secure connection verification.
	 */
	protected SSLTargetQuery targetQuery = null;

	private CPropertyChangeSupport cSupport;

	protected Caller()
	{
		i18n = I18n.create(this);
		this.cSupport = new CPropertyChangeSupport(this);
	}

	/**
	 * The clone shares target, overrides and lock with the original, but gets its own listener set
	 * and no result. That lets it be started as a separate call.
	 */
	public Object clone()
	{
		Caller clone;
		try
		{
			clone = (Caller) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return null;
		}
		clone.cSupport = new CPropertyChangeSupport(clone);
		clone.done = false;
		clone.reason = null;
		clone.endpoint = null;
		return clone;
	}

	abstract void startCall();

	public void addPropertyChangeListener(PropertyChangeListener lst)
	{
		this.cSupport.addPropertyChangeListener(lst);
	}

	public void addPropertyChangeListener(String propname,
										  PropertyChangeListener lst)
	{
		this.cSupport.addPropertyChangeListener(propname, lst);
	}

	public void removePropertyChangeListener(PropertyChangeListener lst)
	{
		this.cSupport.removePropertyChangeListener(lst);
	}

	public void removePropertyChangeListener(String propname,
											 PropertyChangeListener lst)
	{
		this.cSupport.removePropertyChangeListener(propname, lst);
	}

	public void setPortOverride(int port)
	{
		this.portOverride = port;
	}

	public int getPortOverride()
	{
		return this.portOverride;
	}

	public void setProtocolOverride(String protocol)
	{
		this.protoOverride = protocol;
	}

	public String getProtocolOverride()
	{
		return this.protoOverride;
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

	/**
	 * @param notify
	 *            object to lock on and notify when the call has connected or
	 *            failed.
	 */
	public void start(URLString target, Object notify)
	{
		// A protocol override replaces the target's scheme. A port override is used only when
		// positive, then the target's port, then DEFAULT_PORT. For example, a target with a
		// negative port and no override dials 2187.
		String proto = (protoOverride != null) ? protoOverride : target.getProtocol();
		this.port = (portOverride > 0) ? portOverride : target.getPort();
		if (this.port < 0)
			this.port = DEFAULT_PORT;
		// The caller notifies this object when it finishes, so the dialer waiting on it wakes up.
		// getLock, isDone, getEndpoint and getReason all synchronize on it from here on.
		this.lock = notify;
		this.url = new URLString(proto, target.getHost(), this.port,
				target.getPath());
		this.host = this.url.getHost();
		// Clears the results of any earlier call so isDone and getEndpoint describe this call
		// only.
		this.endpoint = null;
		this.done = false;
		this.reason = null;

		if (DebugFlags.CALLER.show())
			LogSupport.message(this, "start", "starting call to " + getTarget()
					+ "...");

		this.cSupport.firePropertyChange(STATE_PROPERTY, STATE_IDLE,
				STATE_WORKING);
		startCall();
	}

	protected void finish(Endpoint result, String errMsg)
	{
		boolean notify = false;
		Debug.lockEnter(this, "finish", "lock", this.lock);
		synchronized (this.lock)
		{
			if (DebugFlags.CALLER.show())
			{
				if (result != null)
				{
					LogSupport.message(this, "finish", "Success: "
							+ getTarget());
				}
				else
				{
					LogSupport.message(this, "finish", "Failed:  "
							+ getTarget() + " - " + errMsg);
				}
			}
			// Only the first finish of a call records a result. A later success is force-closed so
			// its connection doesn't stay open, and the recorded endpoint and reason are kept.
			if (this.done)
			{
				if (result != null)
					result.closeForce();
			}
			else
			{
				notify = true;
				this.endpoint = result;
				this.reason = errMsg;
			}
			this.done = true;
			// notify wakes one thread waiting on the shared lock. The Dialer re-checks every
			// caller after each wake-up.
			this.lock.notify();
		}
		Debug.lockLeave(this, "finish", "lock", this.lock);
		if (notify)
		{
			this.cSupport.firePropertyChange(STATE_PROPERTY, STATE_WORKING,
					(result == null ? STATE_FAILED : STATE_CONNECTED));
		}
	}

	/**
	 * Scrub, rectify, and sanitize an IOException of sorts.
	 *
	 * @param ex
	 */
	protected void finish(IOException ex)
	{
		// UnknownHostException and NoRouteToHostException are wrapped in localized text. A
		// ConnectException passes its bare message. Any other exception uses toString, which
		// includes the class name.
		if (ex instanceof UnknownHostException)
		{
			finish(null, i18n.getString(StringsProperties.CALLER_UNKNOWNHOST, 
										new Object[]{ex.getMessage()}));
		}
		else if (ex instanceof NoRouteToHostException)
		{
			finish(null, i18n.getString(StringsProperties.CALLER_NOROUTE, 
										new Object[]{ex.getMessage()}));
		}
		else if (ex instanceof ConnectException)
		{
			finish(null, ex.getMessage());
		}
		else
		{
			finish(null, ex.toString());
		}
	}

	protected Object getLock()
	{
		return this.lock;
	}

	public void abort()
	{
		// This goes through finish, so aborting a call that has already finished leaves its
		// endpoint and reason unchanged.
		finish(null, i18n.getString(StringsProperties.CALLER_TIMEDOUT));
	}

	public boolean isDone()
	{
		synchronized (this.lock)
		{
			return this.done;
		}
	}

	public Endpoint getEndpoint()
	{
		synchronized (this.lock)
		{
			return this.endpoint;
		}
	}

	public URLString getURL()
	{
		return this.url;
	}

	public void setTimeout(long to)
	{
		this.timeout = to;
	}

	public long getTimeout()
	{
		return this.timeout;
	}

	/**
	 * @return null if the call has not yet failed
	 */
	public String getReason()
	{
		synchronized (this.lock)
		{
			return this.reason;
		}
	}

	/**
	 * @return a string representing the target of this caller
	 */
	public abstract String getTarget();

	protected void sayHello(Endpoint ep) throws IOException
	{
		// putLine7 appends another CR LF after this literal. The reply must be exactly "200 OK"
		// once getLine7 has removed the CRs. Anything else is reported as "not Jinx".
		putLine7(ep, "JINX HELLO\0\n\r\n");
		String reply;
		try
		{
			reply = getLine7(ep);
		}
		catch (IOException ex)
		{
			String msg = ex.getMessage();
			// Some IOExceptions, such as the EOFException from getLine7, carry no message, so
			// toString is used instead.
			if (msg != null)
				throw new IOException(i18n.getString(StringsProperties.CALLER_NOTJINX, 
														new Object[]{msg}));
			else
				throw new IOException(i18n.getString(StringsProperties.CALLER_NOTJINX, 
														new Object[]{ex.toString()}));
		}
		if (!reply.equals("200 OK"))
			throw new IOException(i18n.getString(StringsProperties.CALLER_NOTJINX, 
													new Object[]{reply}));
	}

	/**
	 * @return a line of text read from an input stream as 7 bit ASCII,
	 *         truncated at the first newline character or after 512 bytes,
	 *         with the newline and carriage returns removed
	 * @throws IOException
	 *             if an I/O error occurs reading the line
	 */
	protected String getLine7(Endpoint ep) throws IOException
	{
		final InputStream in = ep.getInputStream();
		final byte buf[] = new byte[512];
		int len = 0;
		// After 512 bytes without a newline the loop stops, and the rest of the line stays in the
		// stream.
		while (len < buf.length)
		{
			// Reads one byte at a time so nothing after the newline is taken from the stream. A CR
			// is dropped wherever it appears, not only before the LF.
			int chr = in.read();
			// End of stream before a newline is an error even if part of a line was read.
			if (chr < 0)
				throw new EOFException();
			if (chr == '\n')
				break;
			if (chr != '\r')
				buf[len++] = (byte) chr;
		}
		String line;
		try
		{
			line = new String(buf, 0, len, "ASCII7");
		}
		catch (UnsupportedEncodingException ex)
		{
			line = new String(buf, 0, len);
		}
		return line;
	}

	/**
	 * Send a line of text out an output stream as 7 bit ASCII. Appends a \r\n
	 * to the text.
	 *
	 * @throws IOException
	 */
	protected void putLine7(Endpoint ep, String msg) throws IOException
	{
		final OutputStream out = ep.getOutputStream();
		final String line = msg + "\r\n";
		byte buf[];
		try
		{
			buf = line.getBytes("ASCII7");
		}
		catch (UnsupportedEncodingException ex)
		{
			buf = line.getBytes();
		}
		out.write(buf);
		out.flush();
	}

	/**
	 * An iterator which splits a string on a single delimiter character. It
	 * returns an empty string instead of null if the input string ends with a
	 * delimiter.
	 */
	static class TokenIterator implements Iterator<String>
	{
		private int cursor = 0;
		private String text = null;
		private char delim;
		private int len;
		private boolean done = false;

		/**
		 * A null string fails here with a NullPointerException. An empty string yields exactly one
		 * empty token.
		 */
		public TokenIterator(String str, char delimiter)
		{
			this.text = str;
			this.delim = delimiter;
			this.len = this.text.length();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * "a,,b," yields "a", "", "b", "". Empty fields are kept and never skipped.
		 */
		public String next()
		{
			int start = this.cursor;
			while (this.cursor < this.len)
			{
				if (this.text.charAt(this.cursor) == this.delim)
					break;
				this.cursor++;
			}
			String token = this.text.substring(start, this.cursor);
			if (this.cursor < this.len)
			{
				this.cursor++; // skip over delimiter
			}
			else
			{ // at end of string
				this.done = true;
			}
			return token;
		}

		public boolean hasNext()
		{
			return !this.done;
		}
	}

	/**
	 * Create an array of Callers from a comma-delimited list of caller specs of
	 * the form: [port[/scheme[/proxies]]]
	 *
	 * @param specs
	 *            a comma-delimited list of Caller specs. An optional * may be
	 *            included in the spec to represent the default caller.
	 * @param dft
	 *            an array of Callers to be used in place of an * in the spec
	 * @return an array of Callers matching the specs (see description of
	 *         getCaller)
	 */
	public static Caller[] getCallers(String specs, Caller[] dft)
	{
		LinkedList<Caller> list = new LinkedList<Caller>();
		TokenIterator i = new TokenIterator(specs, ',');
		while (i.hasNext())
		{
			String spec = i.next();
			// "*" expands to the default callers in their array order. Order matters because the
			// Dialer prefers the lowest index that connects. For example, "443/ssljinx,*" tries
			// the SSL caller first.
			if (spec.equals("*"))
			{
				if (dft == null)
					throw new IllegalArgumentException(
							"Caller spec contains * but there is no default caller set defined.");
				for (int x = 0; x < dft.length; x++)
					list.add(dft[x]);
			}
			else
			{
				Caller c = getCaller(spec);
				list.add(c);
			}
		}
		return list.toArray(new Caller[0]);
	}

	/**
	 * Create a caller from a string of the form "[port[/scheme[/proxies]]]"
	 * where proxies is a proxy method optionally followed by colon-separated
	 * options.
	 *
	 * @return a DirectCaller if the proxy method is direct, otherwise a
	 *         ProxyCaller
	 */
	public static Caller getCaller(String spec)
	{
		String proto = null;
		String proxyMethod = ProxyUtils.getCurrentProxyType();
		String proxyOpts = null;
		int port = -1;

		// An empty spec leaves the port and protocol unset and uses the current proxy type.
		// getEndpoint relies on that for its default caller.
		TokenIterator i = new TokenIterator(spec, '/');
		if (i.hasNext())
		{
			String token = i.next();
			if (token.length() > 0)
			{
				try
				{
					port = Integer.parseInt(token);
					if (port < 1 || port > 65535)
						throw new IllegalArgumentException(
								"Invalid caller port: " + token
										+ " - not in range 1-65535");
				}
				catch (Throwable t)
				{
					throw new IllegalArgumentException("Invalid caller port: "
							+ token);
				}
			}
			if (i.hasNext())
			{
				token = i.next();
				if (token.length() > 0)
				{
					// Protocols are compared case-insensitively. Only jinx, ssljinx and jinxssl
					// are accepted, and they are stored in lower case.
					token = token.toLowerCase(Locale.ENGLISH);
					if (!token.equals("jinx"))
					{
						if (!token.equals("ssljinx"))
						{
							if (!token.equals("jinxssl"))
								throw new IllegalArgumentException(
										"Invalid protocol in caller spec: "
												+ token);
						}
					}
					proto = token;
				}

				if (i.hasNext())
				{
					token = i.next();
					// An empty proxy component keeps the current proxy type.
					if (token.length() > 0)
					{
						// "http:proxyhost:8080" gives the method "http" and the options
						// "proxyhost,8080".
						StringTokenizer proxyParser = new StringTokenizer(
								token, ":");
						proxyMethod = proxyParser.nextToken();
						while (proxyParser.hasMoreTokens())
						{
							String part = proxyParser.nextToken();
							if (proxyOpts == null)
								proxyOpts = part;
							else
								proxyOpts += "," + part;
						}
					}
					// A fourth "/" component is rejected.
					if (i.hasNext())
						throw new IllegalArgumentException(
								"Too many components in Caller spec: " + spec);
				}
			}
		}

		Caller c = null;
		// "direct" connects without a proxy. Any other method goes through ProxyCaller.
		if (proxyMethod.equals("direct"))
			c = new DirectCaller();
		else
			c = new ProxyCaller(proxyMethod, proxyOpts);
		if (port > 0)
			c.setPortOverride(port);
		if (proto != null)
			c.setProtocolOverride(proto);

		return c;
	}

}
