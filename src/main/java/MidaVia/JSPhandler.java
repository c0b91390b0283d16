/*
 * Serves servlets that are loaded from named jars whose locations come from a properties file,
 * creating one entry per jar when it is first asked for and one servlet instance per class path
 * inside it. The constructor reads every setting from the ServletConfig, deriving default file
 * paths from cachePath and the context path. It loads the remote-location, publisher and optional
 * mapping properties, reads the error pages, and starts a background Scanner last. Public lookups
 * and updates share the classEntries map under the handler's monitor, and update and delete
 * rebuild or drop entries and rewrite the remote-location file. Every five minutes the Scanner
 * saves the mapper cache, flushes usage counts and calls checkAll on each publisher's mapper.
 */
package MidaVia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JSPhandler {
	/**
	 * Directory that holds the log, the per-jar .stat files and the cached .jar, .war and .policy
	 * files; it defaults to "C:/temp".
	 */
	String cachePath;
	/**
	 * Maps a jar name to its ClassEntry and is guarded by this handler's monitor; the Scanner
	 * iterates over a clone taken under that lock.
	 */
	HashMap classEntries = new HashMap();
	/**
	 * Properties file that maps a jar name to its remote location; update and delete rewrite it in
	 * full.
	 */
	String remoteLocFile;
	String mapperCacheFile;
	/**
	 * Built once in the constructor from mapperCacheFile, then saved by the Scanner each period.
	 */
	CacheIntf cache;
	//Logger
	public class Log {
		/**
		 * Appending file logger whose methods all synchronize on it, so this shared
		 * SimpleDateFormat is only used by one thread at a time. The format is a 12-hour clock
		 * with milliseconds, such as "03:07:09:045". If the file cannot be opened, log stays null
		 * and every print method returns early.
		 */
		private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss:SSS");
		private boolean toTrace = false;
		private PrintWriter log = null;
		String logFile = null;
		/**
		 * The file is opened in append mode, so earlier runs are kept. Trace is switched on only
		 * when the file opened and the parameter equals "TRUE" in any case.
		 */
		Log (String szToTrace, String logfile) {
			try {
				log = new PrintWriter (new BufferedWriter (new FileWriter (logfile, true)));
			} catch (Exception e) {
				log = null;
			}
			if (log != null) {
				logFile = logfile;
				if (szToTrace != null && szToTrace.equalsIgnoreCase ("TRUE"))
					toTrace = true;
			}
		}
		/**
		 * The change of mode is itself written as an INFO line, whichever way it goes.
		 */
		final synchronized void setTrace (boolean mode) {
			if (log == null) return;
			toTrace = mode;
			log.println (new StringBuffer ("INFO  ").append(sdf.format(new java.util.Date())).append(" trace set ").append((mode) ? "On" : "Off").toString());
			log.flush ();
		}
		final synchronized boolean getTrace () { return toTrace; }
		/**
		 * Written whatever the trace setting, unlike logprint.
		 */
		final synchronized void userprint (String msg) {
			if (log == null) return;
			log.println (new StringBuffer ("USER  ").append(sdf.format(new java.util.Date())).append(" ").append (msg).toString());
			log.flush ();
		}
		//Debug
		public final synchronized void logprint (String msg) {
			// There is no null check on log here. This relies on toTrace being true only while log
			// is open: the constructor sets it only after opening, and clear resets it when
			// reopening fails.
			if (!toTrace) return;
			log.println (new StringBuffer ("INFO  ").append(sdf.format(new java.util.Date())).append(" ").append (msg).toString());
			log.flush ();
		}
		final synchronized void errorPrint (String msg) {
			if (log == null) return;
			log.println (new StringBuffer ("ERROR ").append(sdf.format(new java.util.Date())).append(" ").append (msg).toString());
			log.flush ();
		}
		final synchronized void exceptionPrint (String msg) {
			if (log == null) return;
			log.println (new StringBuffer ("EXCEP ").append(sdf.format(new java.util.Date())).append(" ").append (msg).toString());
			log.flush ();
		}
		/**
		 * Reopens the same file with append set to false, which empties it. If that fails, the
		 * logger becomes inert and trace is turned off.
		 */
		final synchronized void clear () {
			if (log == null) return;
			log.close ();
			try {
				log = new PrintWriter (new BufferedWriter (new FileWriter (logFile, false)));
			} catch (Exception e) {
				log = null;
			}
			if (log == null) {
				logFile = null;
				toTrace = false;
			}
		}
		protected void finalize () {
			if (log == null) return;
			log.close ();
		}
	}

	public Log log;
	/**
	 * Jar name to remote location, read from remoteLocFile at start-up; get and the other lookups
	 * use it to create missing entries.
	 */
	Properties remoteLocProp = new Properties ();
	ServletConfig servletConfig;
	ClassLoader servletClassLoader;
	/**
	 * These settings are stored exactly as given in the init parameters and stay null when a
	 * parameter is absent.
	 */
	String defaultPolicy = null;
	String allPermissionPolicy = null;
	String keystore = null;
	String keystorePassword = null;
	/**
	 * Set to 5 when the "expiration" parameter is missing or zero.
	 */
	int expiration;
	String CRLURL = null;
	String CRLLDAPuser = null;
	String CRLLDAPpasswd = null;
	/**
	 * Set to 604800 when the "CRLperiod" parameter is missing or zero.
	 */
	int CRLperiod;
	String CAURL = null;
	String CALDAPuser = null;
	String CALDAPpasswd = null;
	/**
	 * When true, each new ClassEntry loads its stat file. Otherwise Stat.prop stays null, and inc
	 * and flush do nothing.
	 */
	boolean toStat = false;
	String publishers = null;
	Properties publisherProp = new Properties ();
	//Error pages
	static final int EP_OTHER = 0;
	/**
	 * Indexes into aErrorPage; EP_SIZE is the array length, not a page.
	 */
	static final int EP_NOTFOUND = 1;
	static final int EP_UNAUTHORIZED = 2;
	static final int EP_REVOKED = 3;
	static final int EP_SIZE = 4;
	/**
	 * Scan period in milliseconds, used by the Scanner as a deadline rather than a single sleep.
	 */
	static final int SCANPERIOD = 300000; // 5 min
	/**
	 * A slot is null when its init parameter is missing or its resource cannot be read.
	 */
	byte[][] aErrorPage = new byte[EP_SIZE][];
	String ID = null;
	public String cpath = null;
	/**
	 * Entries of the "ClassPath" parameter split on File.pathSeparator. It is null when the
	 * parameter is absent, and in that case classPathLoader is not created.
	 */
	String[] classPath = null;
	ClassPathLoader classPathLoader;
	String pageboxMapping = null;
	/**
	 * Loaded only when "PageboxMapping" names an existing file.
	 */
	Properties mappingProp = new Properties ();
	//Keep one copy of each error page in memory
	final byte[] getErrorBuf (ServletContext ctx, String name) {
		// Reads the named web resource byte by byte into memory so each page is held once. A
		// missing parameter, a missing resource or any Throwable while reading gives null.
		String errorPage = servletConfig.getInitParameter (name);
		if (errorPage == null) return null;
		try {
			InputStream is = ctx.getResourceAsStream (errorPage);
			if (is == null) return null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			BufferedInputStream bis = new BufferedInputStream (is);
			int i = -1;
			while ((i = bis.read ()) != -1)
				baos.write (i);
			bis.close ();
			return baos.toByteArray ();
		} catch (Throwable t) {}
		return null;
	}
	JSPhandler (ServletConfig sc, String contextPath, ServletContext ctx, String URI, String URIRealPath) throws JSPloaderException {
		servletConfig = sc;
		try {
			// ClassNotFoundException is checked, so sneakyThrow rethrows it unchanged without a
			// throws clause.
			servletClassLoader = Class.forName ("MidaVia.JSPservlet").getClassLoader ();
		} catch (ClassNotFoundException e) {
			throw sneakyThrow (e);
		}
		cachePath = sc.getInitParameter ("cachePath");
		if (cachePath == null) cachePath = "C:/temp";
		String szToTrace = sc.getInitParameter ("toTrace");
		String logfile = sc.getInitParameter ("logfile");
		if (logfile == null) logfile = new StringBuffer (cachePath).append("/log.txt").toString ();
		// The logger is built right after cachePath is known, so that the property-file errors
		// further down can be logged.
		log = new Log (szToTrace, logfile);
		String szToStat = sc.getInitParameter ("toStat");
		if (szToStat != null && szToStat.equalsIgnoreCase ("TRUE"))
			toStat = true;
		ID = sc.getInitParameter ("ID");
		remoteLocFile = sc.getInitParameter ("remoteLocations");
		// The default is built from cachePath and the context path: "C:/temp" and "/shop" give
		// "C:/temp/shop.properties".
		if (remoteLocFile == null) remoteLocFile = new StringBuffer (cachePath).append(contextPath).append(".properties").toString ();
		mapperCacheFile = sc.getInitParameter ("MapperCache");
		if (mapperCacheFile == null) mapperCacheFile = new StringBuffer (cachePath).append(contextPath).append("-mapper.ser").toString ();
		cache = new Cache (mapperCacheFile);
		defaultPolicy = sc.getInitParameter ("defaultPolicy");
		allPermissionPolicy = sc.getInitParameter ("allPermissionPolicy");
		String strExpiration = sc.getInitParameter ("expiration");
		// The assignment inside the condition runs only when the parameter is present. A zero
		// value falls back to 5, and a non-numeric value throws NumberFormatException out of the
		// constructor.
		if (strExpiration == null || (expiration = Integer.parseInt (strExpiration)) == 0)
			expiration = 5;
		keystore = sc.getInitParameter ("keystore");
		keystorePassword = sc.getInitParameter ("keystorePassword");
		CRLURL = sc.getInitParameter ("CRLURL");
		CAURL = sc.getInitParameter ("CAURL");
		CRLLDAPuser = sc.getInitParameter ("CRLLDAPuser");
		CRLLDAPpasswd = sc.getInitParameter ("CRLLDAPpasswd");
		CALDAPuser = sc.getInitParameter ("CALDAPuser");
		CALDAPpasswd = sc.getInitParameter ("CALDAPpasswd");
		publishers = sc.getInitParameter ("Publishers");
		if (publishers == null) publishers = new StringBuffer (cachePath).append(contextPath).append("-publisher.properties").toString ();
		// Each error page is read once here and kept for the handler's lifetime.
		aErrorPage[EP_OTHER] = getErrorBuf (ctx, "ErrorPage");
		aErrorPage[EP_NOTFOUND] = getErrorBuf (ctx, "NotFoundPage");
		aErrorPage[EP_UNAUTHORIZED] = getErrorBuf (ctx, "UnauthorizedPage");
		aErrorPage[EP_REVOKED] = getErrorBuf (ctx, "RevokedPage");
		String strCRLperiod = sc.getInitParameter ("CRLperiod");
		if (strCRLperiod == null || (CRLperiod = Integer.parseInt (strCRLperiod)) == 0)
			CRLperiod = 604800;
		cpath = sc.getInitParameter ("ClassPath");
		if (cpath != null) {
			// On Windows, "a.jar;b.jar" gives two tokens, so the array is sized to the token count
			// before it is filled.
			StringTokenizer st = new StringTokenizer (cpath, File.pathSeparator);
			classPath = new String [st.countTokens ()];
			int i = 0; while (st.hasMoreTokens ()) classPath [i++] = st.nextToken ();
			// Created after classPath is filled, since the loader receives this handler.
			classPathLoader = new ClassPathLoader (this, URI, URIRealPath);
		}
		pageboxMapping = sc.getInitParameter ("PageboxMapping");
		//Prep the remote location properties
		File f = new File (remoteLocFile); // JAR IDENTIFIER=remote locator
		// A missing file leaves the properties empty. Read errors are logged and do not stop
		// construction.
		if (f != null && f.exists ()) {
			try {
				DataInputStream dis = new DataInputStream (new FileInputStream (f));
				this.remoteLocProp.load (dis);
				dis.close ();
			} catch (Exception e) {
				log.errorPrint (new StringBuffer (toString ()).append(".JSPhandler reading properties:").append(remoteLocFile).append(" ").append(e).toString());
			}
		}
		// Jar name to publisher; ClassEntry uses it to decide whether a jar gets a BackCheck.
		f = new File (publishers); // JAR NAME=publisher
		if (f != null && f.exists ()) {
			try {
				DataInputStream dis = new DataInputStream (new FileInputStream (f));
				this.publisherProp.load (dis);
				dis.close ();
			} catch (Exception e) {
				log.errorPrint (new StringBuffer (toString ()).append(".JSPhandler reading properties:").append(publishers).append(" ").append(e).toString());
			}
		}
		// The mapping file is optional: a null or empty parameter skips it.
		if (pageboxMapping != null && pageboxMapping.length () != 0) {
			f = new File (pageboxMapping);
			if (f != null && f.exists ()) {
				try {
					DataInputStream dis = new DataInputStream (new FileInputStream (f));
					this.mappingProp.load (dis);
					dis.close ();
				} catch (Exception e) {
					log.errorPrint (new StringBuffer (toString ()).append(".JSPhandler reading properties:").append(pageboxMapping).append(" ").append(e).toString());
				}
			}
		}
		// Started last, so the thread sees a fully set-up handler. It loops forever and has no
		// exit path; as a daemon it does not keep the JVM running.
		new Scanner (this); // background saver of mappers and stats
		log.logprint (new StringBuffer (toString ()).append(".JSPhandler cache path:").append(cachePath).append(" instantiated").toString());
	}
	//Background saver of mappers and stats - scanning period 5 min
	class Scanner extends Thread {
		/**
		 * Daemon thread that starts itself from its constructor and runs until the JVM exits.
		 */
		JSPhandler handler;
		Scanner (JSPhandler jh) { handler = jh; setDaemon (true); start (); }
		public void run () {
			int counterForPing = 0;
			while (true) {
				//Pause current thread to increase period between scans
				int remaining = SCANPERIOD;
				// The wake-up time is fixed before sleeping, so an interrupt cannot shorten the
				// period. If interrupted after 120000 ms, the remaining time is recomputed to
				// about 180000 ms and the thread sleeps again.
				long nextTime = System.currentTimeMillis () + remaining;
				do {
					try {
						Thread.sleep (remaining);
					} catch (InterruptedException e) {
						//Keep sleeping until the period has elapsed
					}
					remaining = (int) (nextTime - System.currentTimeMillis ());
				} while (remaining > 0);
				//Save Mappers
				handler.cache.save ();
				//Save stats
				HashMap hm = null;
				// A shallow clone is taken under the handler lock, so the flush and ping loop runs
				// without blocking get or update; the ClassEntry objects themselves are shared.
				synchronized (handler) { hm = (HashMap) handler.classEntries.clone (); }
				// Counts periods and wraps to 0 at Integer.MAX_VALUE before it could overflow; the
				// count is passed to each mapper's checkAll.
				if (++counterForPing == Integer.MAX_VALUE) counterForPing = 0;
				for (Iterator i = hm.values ().iterator (); i.hasNext();) {
					ClassEntry ce = (ClassEntry) i.next ();
					// Rewrites the jar's stat file, or does nothing when stats are off or the Stat
					// has been closed.
					ce.stat.flush ();
					//Ping publisher
					if (ce.backCheck != null)
						ce.backCheck.getMapper ().checkAll (counterForPing);
				}
			}
		}
	}
	/**
	 * Per-jar state: the JSPloader, servlet instances keyed by slash-separated class path, usage
	 * counts, and a BackCheck only when the jar has a publisher.
	 */
	class ClassEntry {
		JSPloader jl;
		String jarName;
		String jarURL;
		HashMap servletObjects;
		JSPhandler handler;
		class ServletInfo {
			Servlet servlet;
			JSPloader.ProtectionDomainInfo pdi = null;
			/**
			 * The protection-domain info is looked up by the dotted class name in the loader's
			 * classes map. With no map or no matching entry, pdi stays null and check always
			 * passes.
			 */
			ServletInfo (ClassEntry ce, String className, Servlet servlet) {
				this.servlet = servlet;
				if (ce.jl.classes == null) return;
				JSPloader.ClassInfo ci = ((JSPloader.ClassInfo)ce.jl.classes.get (className));
				if (ci != null) pdi = ci.pdi;
			}
			//Check the protection domain of the servlet class
			final boolean check () {
				if (pdi == null) return true;
				return pdi.check ();
			}
		}
		/**
		 * Per-jar usage counts stored as decimal strings in Properties, keyed by class path and
		 * persisted to cachePath/jarName.stat.
		 */
		class Stat {
			Properties prop = null;
			ClassEntry ce = null;
			String statFile = null;
			Stat (ClassEntry ce) { this.ce = ce; }
			final synchronized void init () {
				prop = new Properties ();
				// cachePath "C:/temp" and jarName "shop" give "C:/temp/shop.stat".
				statFile = new StringBuffer (ce.handler.cachePath).append("/").append(ce.jarName).append(".stat").toString ();
				File f = new File (statFile);
				if (f != null && f.exists ()) {
					try {
						DataInputStream dis = new DataInputStream (new FileInputStream (f));
						prop.load (dis);
						dis.close ();
					} catch (Exception e) {
						ce.handler.log.errorPrint (new StringBuffer (toString ()).append(".init reading properties:").append(statFile).append(" ").append(e).toString());
					}
				}
				ce.handler.log.logprint (new StringBuffer (toString ()).append(".init for ").append(statFile).toString());
			}
			/**
			 * Does nothing until init has run. A missing key starts at "1", and "41" becomes "42".
			 */
			final synchronized void inc (String classpath) {
				if (prop == null) return;
				String szCounter = prop.getProperty (classpath);
				if (szCounter == null) {
					szCounter = "1"; // no counter
				} else {
					szCounter = Long.toString (Long.parseLong (szCounter) + 1L);
				}
				prop.setProperty (classpath, szCounter);
			}
			/**
			 * Overwrites the whole stat file with the current counts.
			 */
			final synchronized void flush () {
				if (statFile == null || prop == null) return;
				try {
					BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (statFile));
					prop.store (bos, null);
					bos.close ();
				} catch (Exception e) {
					ce.handler.log.errorPrint (new StringBuffer (toString ()).append(".flush writing properties:").append(statFile).append(" ").append(e).toString());
				}
			}
			/**
			 * After the final flush, prop is set to null, so any later inc or flush is ignored.
			 */
			final synchronized void close () {
				if (prop == null) return;
				ce.handler.log.logprint (new StringBuffer (toString ()).append(".close for ").append(statFile).toString());
				flush ();
				prop.clear ();
				prop = null;
			}
			protected void finalize () {
				if (prop == null) return;
				close ();
			}
		}
		Stat stat = null;
		BackCheck backCheck = null;
		/**
		 * The JSPloader is created first because its getSize sizes the servlet map. If it throws
		 * JSPloaderException, no entry is made.
		 */
		ClassEntry (JSPhandler jh, String jarName, String jarURL) throws JSPloaderException {
			this.jarName = jarName;
			handler = jh;
			this.jarURL = jarURL;
			jl = new JSPloader (jh, jarName, jarURL);
			servletObjects = new HashMap (jl.getSize ());
			stat = new Stat (this);
			if (handler.toStat) stat.init ();
			// A jar listed in publisherProp gets a BackCheck; any message from its mapper is
			// logged as an error but does not stop construction.
			String publisher = jh.publisherProp.getProperty (jarName);
			if (publisher != null) {
				backCheck = new BackCheck (publisher, jh);
				MapperIntf mapper = backCheck.getMapper ();
				String msg = mapper.getMessage ();
				if (msg != null)
					jh.log.errorPrint (new StringBuffer (toString ()).append(".ClassEntry ").append(msg).toString());
			}
			handler.log.logprint (new StringBuffer (toString ()).append(".ClassEntry(").append(jarName).append(", ").append(jarURL).append(") instantiated").toString());
		}
		/**
		 * Calls destroy on every servlet, then drops the loader and the map. The entry must not be
		 * used for lookups until update rebuilds jl and servletObjects.
		 */
		final void delete () {
			//Destroy all servlet objects
			Collection c = servletObjects.values ();
			Iterator i = c.iterator ();
			while (i.hasNext ()) {
				ServletInfo s = (ServletInfo)i.next ();
				s.servlet.destroy ();
			}
			c = null;
			i = null;
			jl = null;
			servletObjects.clear ();
			servletObjects = null;
			//Collect the garbage
			System.gc ();
		}
		final void update (String remoteLocation) throws JSPloaderException {
			// A null or empty location keeps the current jarURL; the stat and backCheck objects
			// survive the rebuild.
			if (remoteLocation != null && remoteLocation.length () > 0)
				this.jarURL = remoteLocation;
			delete ();
			//Re-start
			jl = new JSPloader (handler, jarName, jarURL);
			// If the JSPloader above throws, jl and servletObjects stay null; the handler's update
			// then removes this entry.
			servletObjects = new HashMap (jl.getSize ());
		}
		final Servlet get (String classPath) throws ClassNotFoundException, JSPloaderException {
			// On a cached hit the protection domain is checked on every call, and a failed check
			// raises code 4.
			if (servletObjects.containsKey (classPath)) {
				ServletInfo si = (ServletInfo)servletObjects.get (classPath);
				//Servlet revoked ?
				if (!si.check ())
					throw new JSPloaderException (handler, new StringBuffer (toString ()).append(".get(").append(classPath).append(")").toString(), 4);
				stat.inc (classPath);
				return si.servlet;
			}
			Servlet srv = null;
			try {
				// Slash paths become binary class names: "org/x/Page" is loaded as "org.x.Page".
				String className = classPath.replace ('/', '.');
				Class jspClass = jl.loadClass (className);
				if (jspClass == null) throw new JSPloaderException (handler, new StringBuffer (toString ()).append(".get(").append(classPath).append(") null class").toString());
				srv = (Servlet) jspClass.newInstance ();
				if (srv == null) throw new JSPloaderException (handler, new StringBuffer (toString ()).append(".get(").append(classPath).append(") null object").toString());
				handler.log.logprint (new StringBuffer (toString ()).append(".get(").append(classPath).append(") object created").toString());
				// init runs before the instance is stored, so if init throws, nothing is cached
				// and the next call tries again.
				srv.init (handler.servletConfig);
				servletObjects.put (classPath, new ServletInfo (this, className, srv));
			} catch (JSPloaderException jle) {
				throw jle;
			} catch (ClassNotFoundException cne) {
				//Certificate invalidated ?
				if (cne.getMessage ().indexOf ("Invalidated certificate for") != -1)
					throw new JSPloaderException (handler, new StringBuffer (toString ()).append(".get(").append(classPath).append(")").toString(), 4);
				// A ClassNotFoundException whose message contains "Invalidated certificate for"
				// was turned into code 4 above; any other one is logged and rethrown unchanged.
				handler.log.errorPrint (new StringBuffer (toString ()).append(".get(").append(classPath).append(") Servlet not found ").append(cne).toString());
				throw cne;
			} catch (Exception e) {
				// Every other failure, such as instantiation or init errors, is wrapped in a
				// JSPloaderException that carries its text.
				throw new JSPloaderException (handler, new StringBuffer (toString ()).append(".get(").append(classPath).append(") ").append(e).toString());
			}
			// Counts only successful creations; the cached path counts separately.
			stat.inc (classPath);
			handler.log.logprint (new StringBuffer (toString ()).append(".get(").append(classPath).append(") Servlet instantiated").toString());
			return srv;
		}
		final InputStream getResourceAsStream (String classPath) {
			return jl.getResourceAsStream (classPath);
		}
		final long getLastModified (String name) {
			// The value comes from the loader unchanged and is only logged here.
			long lastModified = jl.getLastModified (name);
			handler.log.logprint (new StringBuffer (toString ()).append(".getLastModified resource(").append(name).append(") ").append(lastModified).toString());
			return lastModified;
		}
		final String getRoutingResource (String name) {
			return jl.getRoutingResource (name);
		}
		protected void finalize () {
			stat = null;
			servletObjects.clear ();
			servletObjects = null;
			jl = null;
		}
	}
	/**
	 * Serialized on the handler, so servlet creation for all jars runs one call at a time. The
	 * entry is stored before ce.get, so a failing servlet still leaves the loaded jar cached.
	 */
	final synchronized Servlet get (String jarName, String classPath) throws ClassNotFoundException, JSPloaderException {
		log.logprint (new StringBuffer (toString ()).append(".get(").append(jarName).append(", ").append(classPath).append(")").toString());
		ClassEntry ce = null;
		//Is jar already loaded ?
		if (classEntries.containsKey (jarName)) {
			ce = (ClassEntry)classEntries.get (jarName);
			return ce.get (classPath);
		}
		String jarURL = this.remoteLocProp.getProperty (jarName);
		// A jar with no stored remote location cannot be created and raises code 5.
		if (jarURL == null)
			throw new JSPloaderException (this, new StringBuffer (toString ()).append(".get(").append(jarName).append(")").toString(), 5);
		//validate jar - brand new jar
		ce = new ClassEntry (this, jarName, jarURL);
		classEntries.put (jarName, ce);
		return ce.get (classPath);
	}
	/**
	 * Removes the jar's cached .jar, .war and .policy files, destroys its servlets and forgets its
	 * remote location; publisherProp is left as it is.
	 */
	public final synchronized void delete (String jarName) {
		log.logprint (new StringBuffer (toString ()).append(".delete(").append(jarName).append(")").toString());
		try {
			File f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".jar").toString());
			if (f != null && f.exists ()) f.delete ();
			f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".war").toString());
			if (f != null && f.exists ()) f.delete ();
			f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".policy").toString());
			if (f != null && f.exists ()) f.delete ();
		} catch (Exception e) {
			log.errorPrint (new StringBuffer (toString ()).append(".delete(").append(jarName).append(") ").append(e).toString());
		}
		ClassEntry ce = null;
		if (classEntries.containsKey (jarName)) {
			ce = (ClassEntry)classEntries.get (jarName);
			ce.delete ();
			classEntries.remove (jarName);
		}
		// The remote-location file is rewritten only when the jar was listed in it.
		if (!remoteLocProp.containsKey (jarName)) return;
		remoteLocProp.remove (jarName);
		try {
			BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (remoteLocFile));
			remoteLocProp.store (bos, null);
			bos.close ();
		} catch (Exception e) {
			log.errorPrint (new StringBuffer (toString ()).append(".delete(").append(jarName).append(") ").append(e).toString());
		}
	}
	/**
	 * The first publisher registered for a jar is kept. A later call returns whether it matches
	 * the stored one, and a new registration returns true once written to the publishers file.
	 */
	public final synchronized boolean publisherUpdate (String jarName, String publisher) throws JSPloaderException {
		log.logprint (new StringBuffer (toString ()).append(".publisherUpdate(").append(jarName).append(", ").append(publisher).append(")").toString());
		String oldPublisher = publisherProp.getProperty (jarName);
		if (oldPublisher != null) return oldPublisher.equals (publisher);
		// Set in memory before the write, so when the write fails and false is returned, the
		// mapping still holds until restart.
		publisherProp.setProperty (jarName, publisher);
		try {
			BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (publishers));
			publisherProp.store (bos, null);
			bos.close ();
			return true;
		} catch (Exception e) {
			log.errorPrint (new StringBuffer (toString ()).append(".publisherUpdate(").append(jarName).append(", ").append(publisher).append(") ").append(e).toString());
		}
		return false;
	}
	/**
	 * Returns true only when an existing entry was rebuilt; a newly created entry returns false.
	 * The jar's cached files are deleted first, whichever branch runs.
	 */
	public final synchronized boolean update (String jarName, String remoteLocation) throws JSPloaderException {
		log.logprint (new StringBuffer (toString ()).append(".update(").append(jarName).append(", ").append(remoteLocation).append(")").toString());
		try {
			File f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".jar").toString());
			if (f != null && f.exists ()) f.delete ();
			f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".war").toString());
			if (f != null && f.exists ()) f.delete ();
			f = new File (new StringBuffer (cachePath).append("/").append(jarName).append(".policy").toString());
			if (f != null && f.exists ()) f.delete ();
		} catch (Exception e) {
			log.errorPrint (new StringBuffer (toString ()).append(".update(").append(jarName).append(", ").append(remoteLocation).append(") ").append(e).toString());
		}
		ClassEntry ce = null;
		boolean rc = false;
		if (classEntries.containsKey (jarName)) {
			ce = (ClassEntry)classEntries.get (jarName);
			try {
				// The existing entry keeps its old location when remoteLocation is empty.
				ce.update (remoteLocation);
			} catch (JSPloaderException jle) {
				// The entry has lost its loader: drop it, so the next request loads the stored location.
				classEntries.remove (jarName);
				throw jle;
			}
			rc = true;
		} else {
			// With no location given and no entry, the stored location is used, or code 5 is
			// raised when none exists.
			if (remoteLocation == null || remoteLocation.length () == 0) {
				remoteLocation = this.remoteLocProp.getProperty (jarName);
				if (remoteLocation == null)
					throw new JSPloaderException (this, new StringBuffer (toString ()).append(".update(").append(jarName).append(")").toString(), 5);
			}
			ce = new ClassEntry (this, jarName, remoteLocation);
			classEntries.put (jarName, ce);
		}
		// Nothing is persisted when an existing entry was rebuilt without a new location. In the
		// else branch, the location read from storage is written back unchanged.
		if (remoteLocation == null || remoteLocation.length () == 0) return rc;
		//Persist remote location
		remoteLocProp.setProperty (jarName, remoteLocation);
		try {
			BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (this.remoteLocFile));
			remoteLocProp.store (bos, null);
			bos.close ();
		} catch (Exception e) {
			log.errorPrint (new StringBuffer (toString ()).append(".update(").append(jarName).append(", ").append(remoteLocation).append(") ").append(e).toString());
		}
		return rc;
	}
	/**
	 * Creates the entry on demand from the stored remote location, like get, and raises code 5
	 * when the jar has none.
	 */
	final InputStream getResourceAsStream (String jarName, String classPath) throws ClassNotFoundException, JSPloaderException {
		ClassEntry ce = null;
		// Lookup or creation of the entry and the opening of the resource are done under the lock,
		// as update and delete replace the loader. The resource is read outside it.
		synchronized (this) {
			if (classEntries.containsKey (jarName)) {
				ce = (ClassEntry)classEntries.get (jarName);
			} else {
				String jarURL = this.remoteLocProp.getProperty (jarName);
				if (jarURL == null)
					throw new JSPloaderException (this, new StringBuffer (toString ()).append(".getResourceAsStream (").append(jarName).append(")").toString(), 5);
				//validate jar - brand new jar
				ce = new ClassEntry (this, jarName, jarURL);
				classEntries.put (jarName, ce);
			}
			return ce.getResourceAsStream (classPath);
		}
	}
	/**
	 * Same on-demand creation as get; the timestamp comes from the entry's loader, and the whole
	 * lookup holds the lock.
	 */
	final long getLastModified (String jarName, String classPath) throws ClassNotFoundException, JSPloaderException {
		ClassEntry ce = null;
		synchronized (this) {
			if (classEntries.containsKey (jarName)) {
				ce = (ClassEntry)classEntries.get (jarName);
			} else {
				String jarURL = this.remoteLocProp.getProperty (jarName);
				if (jarURL == null)
					throw new JSPloaderException (this, new StringBuffer (toString()).append(".getLastModified (").append(jarName).append(")").toString(), 5);
				ce = new ClassEntry (this, jarName, jarURL);
				classEntries.put (jarName, ce);
			}
			return ce.getLastModified (classPath);
		}
	}
	final Properties getRoutingPages (String jarName) throws ClassNotFoundException, JSPloaderException {
		ClassEntry ce = null;
		synchronized (this) {
			if (classEntries.containsKey (jarName)) {
				ce = (ClassEntry)classEntries.get (jarName);
			} else {
				String jarURL = this.remoteLocProp.getProperty (jarName);
				if (jarURL == null)
					throw new JSPloaderException (this, new StringBuffer (toString()).append(".getRoutingPages (").append(jarName).append(")").toString(), 5);
				ce = new ClassEntry (this, jarName, jarURL);
				classEntries.put (jarName, ce);
			}
			// Reads the loader directly while still holding the lock, so update or delete cannot
			// replace it mid-call.
			return ce.jl.getRoutingPages ();
		}
	}
	/**
	 * Returns null when the jar has no publisher.
	 */
	final MapperIntf getMapper (String jarName) throws ClassNotFoundException, JSPloaderException {
		ClassEntry ce = null;
		synchronized (this) {
			if (classEntries.containsKey (jarName)) {
				ce = (ClassEntry)classEntries.get (jarName);
			} else {
				String jarURL = this.remoteLocProp.getProperty (jarName);
				if (jarURL == null)
					throw new JSPloaderException (this, new StringBuffer (toString()).append(".getMapper (").append(jarName).append(")").toString(), 5);
				ce = new ClassEntry (this, jarName, jarURL);
				classEntries.put (jarName, ce);
			}
		}
		// The lock is released before backCheck is read; backCheck is set only in the ClassEntry
		// constructor.
		if (ce.backCheck != null)
			return ce.backCheck.getMapper ();
		return null;
	}
	/**
	 * Returns the jar's BackCheck only when its loader finds a routing resource for the path. The
	 * result can still be null when the jar has no publisher.
	 */
	final BackCheck getRoutingResource (String jarName, String classPath) throws ClassNotFoundException, JSPloaderException {
		log.logprint (new StringBuffer (toString ()).append(".getRoutingResource(").append(jarName).append(", ").append(classPath).append(")").toString());
		ClassEntry ce = null;
		synchronized (this) {
			if (classEntries.containsKey (jarName)) {
				ce = (ClassEntry)classEntries.get (jarName);
			} else {
				String jarURL = this.remoteLocProp.getProperty (jarName);
				if (jarURL == null)
					throw new JSPloaderException (this, new StringBuffer (toString ()).append(".getRoutingResource (").append(jarName).append(")").toString(), 5);
				ce = new ClassEntry (this, jarName, jarURL);
				classEntries.put (jarName, ce);
			}
			if (ce.getRoutingResource (classPath) == null) return null;
			else return ce.backCheck;
		}
	}
	protected void finalize () {
		// Clears the maps before dropping the references.
		this.classEntries.clear ();
		this.remoteLocProp.clear ();
		this.classEntries = null;
		this.remoteLocProp = null;
		log = null;
	}
	//Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		// The cast is unchecked and erased at runtime, so the original exception is thrown as it
		// is, without any ClassCastException.
		throw (T) thrown;
	}
}
