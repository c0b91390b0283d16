package MidaVia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

/**
 * Maps a requestor to one of the servers that subscribe to a publisher: one in the requestor's
 * country, else the next one in turn. Countries come from the handler's cache, then from whois.
 */
public class Mapper implements MapperIntf {
	JSPhandler handler;
	String publisher;
	ArrayList servers = new ArrayList (); // base URLs of the subscribers' JSPservlet
	String message = null;
	/**
	 * Incremented before use, so with two servers the first fallback gives index 1, then 0.
	 */
	int next = 0;
	whoisHandler whois;
	Mapper (JSPhandler jh, String publisher) {
		handler = jh;
		this.publisher = publisher;
		whois = new whoisHandler (jh);
		checkAll (0);
	}
	/** A dotted IPv4 address as a number, or -1 when the text is not one */
	static long getLongAddress (String address) {
		long value = 0;
		int part = -1, parts = 0;
		for (int i = 0; i <= address.length (); i++) {
			char c = (i < address.length ()) ? address.charAt (i) : '.';
			if (c >= '0' && c <= '9') {
				part = (part == -1) ? c - '0' : part * 10 + c - '0';
				// Leading zeros are accepted; a part above 255 is not.
				if (part > 255) return -1;
			} else if (c == '.' && part != -1) {
				// A '.' with no digits before it, as in "1..3.4" or "1.2.3.4.", falls to -1 below.
				value = value * 256 + part;
				part = -1;
				parts++;
			} else return -1;
		}
		return (parts == 4) ? value : -1;
	}
	public synchronized String getMessage () {
		return message;
	}
	public synchronized void checkAll (int counter) {
		ArrayList list = new ArrayList ();
		try {
			BufferedReader br = new BufferedReader (new InputStreamReader (new URL (publisher).openStream ()));
			for (String line = br.readLine (); line != null; line = br.readLine ())
				if (line.trim ().length () != 0) list.add (line.trim ());
			br.close ();
			// The list is replaced only when the whole read works; on failure the previous list
			// stays and message says why.
			servers = list;
			message = null;
		} catch (Exception e) {
			message = new StringBuffer (toString ()).append(".checkAll ").append(publisher).append(" ").append(e).toString();
		}
	}
	public synchronized String getServer (String address) {
		if (servers.size () == 0) return null;
		String code = getCode (address);
		// No code for the requestor skips the search and goes straight to the next server.
		for (int i = 0; code != null && i < servers.size (); i++) {
			String server = (String) servers.get (i);
			try {
				// Each subscriber is resolved and looked up on every call; the cache spares
				// repeated whois queries. A failing server is logged and skipped.
				if (code.equals (getCode (InetAddress.getByName (new URL (server).getHost ()).getHostAddress ())))
					return server;
			} catch (Exception e) {
				handler.log.errorPrint (new StringBuffer (toString ()).append(".getServer ").append(server).append(" ").append(e).toString());
			}
		}
		next = (next + 1) % servers.size ();
		return (String) servers.get (next);
	}
	//The country code of an address: from the cache, else from whois, which fills the cache
	final String getCode (String address) {
		long add = getLongAddress (address);
		// Anything but a dotted IPv4 address, such as an IPv6 remote address, gets no code.
		if (add == -1) return null;
		String code = handler.cache.get (add);
		if (code != null) return code;
		whoisHandler.CodeRange range = whois.whois (address);
		if (range == null) return null;
		// The whole range is cached, so later addresses in it skip whois.
		handler.cache.put (range.code, range.add1, range.add2);
		return range.code;
	}
}
