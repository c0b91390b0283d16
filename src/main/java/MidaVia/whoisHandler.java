/*
 * Finds the country code and address block for an IPv4 address by querying whois servers over TCP
 * port 43 on a dedicated daemon thread. whois() hands the address to the thread under this
 * object's monitor and notifies it, then polls the completed flag for about a second. run() wakes,
 * calls threadWhois and stores the CodeRange. threadWhois asks ARIN, and switches to threadWhois2
 * on the RIPE or APNIC server when ARIN's first line names that registry. Range ends are longs
 * from Mapper.getLongAddress, where -1 is treated as a failed conversion.
 */
package MidaVia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.StringTokenizer;

class whoisHandler extends Thread
{
	/**
	 * Set by run() once it holds the monitor; whois() refuses work until then.
	 */
	boolean isStarted = false;
	JSPhandler handler;
	String address = null;
	CodeRange codeRange = null;
	/**
	 * Written by the worker after each lookup and polled by whois() outside the lock.
	 */
	boolean completed = false;
	private final static int NOOP = 0;
	private final static int WHOIS = 1;
	private int action = NOOP;

	whoisHandler(JSPhandler jh)
	{
		handler = jh;
		setDaemon(true);
		// The thread starts at once so that run() can reach wait() before the first lookup.
		start();
	}

	class CodeRange
	{
		String code;
		long add1;
		long add2;

		CodeRange(String code, long add1, long add2)
		{
			this.code = code;
			this.add1 = add1;
			this.add2 = add2;
		}
	}

	/**
	 * Returns null if the worker has not started or if no answer arrives within 50 polls of 20 ms.
	 */
	CodeRange whois(String address)
	{
		int i;

		if (isStarted == false)
			Thread.yield();
		if (isStarted == false) {
			handler.log.errorPrint(toString() + ".whois thread not started.");
			return (null);
		}
		// run() holds the monitor except inside wait(), so this block blocks while a lookup is in
		// progress and the notify only lands on a waiting worker.
		synchronized (this) {
			codeRange = null;
			completed = false;
			this.address = address;
			action = WHOIS;
			notify();
		}
		// poll for the worker thread's answer, about one second at most
		for (i = 0; i < 50; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
			if (completed == true)
				return (codeRange);
		}
		// On timeout the worker, if it is waiting, is woken with NOOP and loops back to wait()
		// without a lookup.
		synchronized (this) {
			action = NOOP;
			notify();
		}
		handler.log.errorPrint(toString() + ".whois subscriber don't answer");
		return (null);
	}

	/**
	 * Being synchronized, run() keeps the monitor during threadWhois and releases it only in
	 * wait().
	 */
	public synchronized void run()
	{
		isStarted = true;
		while(true) {
    		try {
				wait();
    		} catch (InterruptedException e) {}
			if (action == NOOP)
				continue;
			if (action == WHOIS)
				codeRange = threadWhois(address);
			// completed is set even when the result is null, so the caller stops polling early.
			completed = true;
			action = NOOP;
			address = null;
		}
	}

	private CodeRange threadWhois(String address)
	{
		String line;
		int fieldNb = -1;
		long add1, add2;
		BufferedReader in;
		PrintStream out;
		Socket whoSock = null;
		StringTokenizer st = null;

		try {
			whoSock = new Socket("whois.arin.net", 43);
			// a read gives up after the second that whois() waits for the answer
			whoSock.setSoTimeout(1000);
            out = new PrintStream(whoSock.getOutputStream());
            in = new BufferedReader(new InputStreamReader (whoSock.getInputStream()));
            out.println(address);
			line = in.readLine();
			// ARIN refers European and Asia Pacific ranges to their own registries
			if (line != null) {
				if (line.startsWith("European Regional Internet Registry")) {
					whoSock.close();
					return (threadWhois2("whois.ripe.net", address));
				}
				if (line.startsWith("Asia Pacific Network Information Center")) {
					whoSock.close();
					return (threadWhois2("whois.apnic.net", address));
				}
			}
			in.readLine();
			for (int i = 0; i < 2; i++) {
				line = in.readLine();
				if (line == null)
					break ;
				st = new StringTokenizer(line);
				fieldNb = st.countTokens();
				if (fieldNb == 3) {
					String addr1 = st.nextToken();
					add1 = Mapper.getLongAddress(addr1);
					if (add1 != -1) {
						st.nextToken();
						String addr2 = st.nextToken();
						add2 = Mapper.getLongAddress(addr2);
						if (add2 != -1)
							return (new CodeRange("US", add1, add2));
					}
				}
			}
			// If the last line checked held a single token, st already has it, and that token
			// becomes the code. Otherwise one more line is read and must be a single token.
			if (fieldNb != 1) {
				line = in.readLine();
				if (line != null)
					st = new StringTokenizer(line);
				if (st == null || st.countTokens() != 1) {
					handler.log.errorPrint(toString() +
							".threadWhois failed to parse arin response for " +
							address);
					return (null);
				}
			}
			String code = st.nextToken();
			// In each "Netblock:" line, the first token read sets the start and the first later
			// token that converts sets the end.
			while ((line = in.readLine()) != null) {
				if (line.indexOf("Netblock:") == -1)
					continue ;
				st = new StringTokenizer(line);
				add1 = -1;
				add2 = -1;
				while (st.hasMoreTokens()) {
					if (add1 == -1) {
						add1 = Mapper.getLongAddress(st.nextToken());
					} else {
						add2 = Mapper.getLongAddress(st.nextToken());
						if (add2 != -1)
							return (new CodeRange(code, add1, add2));
					}
				}
			}
		} catch (IOException e) {
			handler.log.errorPrint(toString() + ".threadWhois " + address + " " + e);
		} finally {
			close(whoSock);
		}
		return (null);
	}

	private CodeRange threadWhois2(String authority, String address)
	{
		String line;
		long add1 = -1, add2 = -1;
		BufferedReader in;
		PrintStream out;
		Socket whoSock = null;
		StringTokenizer st;
		String[] fields = null;

		try {
			whoSock = new Socket(authority, 43);
			whoSock.setSoTimeout(1000);
            out = new PrintStream(whoSock.getOutputStream());
            in = new BufferedReader(new InputStreamReader (whoSock.getInputStream()));
            out.println(address);
			// The "inetnum:" line gives the range, and the first "country:" line returns its code
			// with that range.
			while ((line = in.readLine()) != null) {
				if (line.startsWith("inetnum:")) {
					st = new StringTokenizer(line);
					while (st.hasMoreTokens()) {
						if (add1 == -1)
							add1 = Mapper.getLongAddress(st.nextToken());
						else {
							add2 = Mapper.getLongAddress(st.nextToken());
							if (add2 != -1)
								break ;
						}
					}
					if (add1 == -1 || add2 == -1) {
						handler.log.errorPrint(toString() +
								".threadWhois found no address range in " +
								line + " (" + address + ")");
						return (null);
					}
				}
				if (line.startsWith("country:")) {
					st = new StringTokenizer(line);
					st.nextToken();
					String code = st.nextToken();
					return (new CodeRange(code, add1, add2));
				}
			}
		} catch (IOException e) {
			handler.log.errorPrint(toString() + ".threadWhois2 " + authority + " " + address + " " + e);
		} finally {
			close(whoSock);
		}
		return (null);
	}

	/**
	 * Close errors are ignored, because the lookup result has already been decided.
	 */
	private static void close(Socket whoSock)
	{
		try {
			if (whoSock != null)
				whoSock.close();
		} catch (IOException e) {}
	}
}
