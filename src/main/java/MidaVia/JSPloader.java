/*
 * Downloads one jar or war into the handler's cache directory once, then reads every entry into
 * memory while the archive is opened with signature checks. Class bytes are kept by class name,
 * each with a protection domain that is shared by all entries signed by the same certificates.
 * loadClass defines an archive class the first time it is asked for, after checking the
 * certificates against the current time and the CRL. Names the archive lacks go to the parent: the
 * class path loader when there is one, else the servlet loader. Entries are also served as
 * resources with their times, and routing.properties becomes the routing pages.
 */
package MidaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.URIParameter;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class loader of one archive (jar or war), downloaded into the handler's cache directory.
 * The archive's own classes are defined here before the parent is asked.
 */
public class JSPloader extends ClassLoader {
	JSPhandler handler;
	JarFile jar;
	URL jarFileURL;
	/**
	 * Keys use dots and no prefix: for a war, WEB-INF/classes/demo/Hello.class is stored as
	 * demo.Hello.
	 */
	HashMap classes = new HashMap (); // class name -> ClassInfo
	/**
	 * The key is the list of certificates, since List equality compares the elements in order, or
	 * "" for unsigned entries, so each signer set gets one domain.
	 */
	HashMap domains = new HashMap (); // list of certificates -> ProtectionDomainInfo
	Properties routingPages = new Properties ();
	/**
	 * crl and crlTime are shared by every domain of this loader and are touched only inside the
	 * synchronized getCRL; crlTime 0 means the CRL was never read.
	 */
	X509CRL crl = null;
	long crlTime = 0;
	class ClassInfo {
		byte[] bytes;
		ProtectionDomainInfo pdi;
		ClassInfo (byte[] bytes, ProtectionDomainInfo pdi) { this.bytes = bytes; this.pdi = pdi; }
	}
	//Protection domain of the classes signed by one set of certificates
	class ProtectionDomainInfo {
		Certificate[] certs;
		ProtectionDomain pd;
		ProtectionDomainInfo (Certificate[] certs) throws Exception {
			this.certs = certs;
			CodeSource cs = new CodeSource (jarFileURL, certs);
			// allPermissionPolicy for a certificate of the keystore, defaultPolicy otherwise
			String policy = handler.defaultPolicy;
			// Unsigned code never gets allPermissionPolicy. The keystore is read again for each
			// new domain, and one certificate of the chain found in it is enough.
			if (certs != null && handler.keystore != null) {
				KeyStore ks = KeyStore.getInstance (KeyStore.getDefaultType ());
				InputStream is = new FileInputStream (handler.keystore);
				ks.load (is, (handler.keystorePassword == null) ? null : handler.keystorePassword.toCharArray ());
				is.close ();
				for (int i = 0; i < certs.length; i++)
					if (ks.getCertificateAlias (certs [i]) != null) policy = handler.allPermissionPolicy;
			}
			// When the chosen policy is null, the domain keeps this empty collection and the code
			// is granted nothing through it.
			PermissionCollection permissions = new Permissions ();
			if (policy != null)
				permissions = Policy.getInstance ("JavaPolicy", new URIParameter (new File (policy).toURI ())).getPermissions (cs);
			pd = new ProtectionDomain (cs, permissions);
		}
		//False when a certificate has expired or is listed in the CRL
		final boolean check () {
			// Unsigned classes pass every time, with no CRL read.
			if (certs == null) return true;
			X509CRL crl = getCRL ();
			for (int i = 0; i < certs.length; i++) {
				try {
					((X509Certificate) certs [i]).checkValidity ();
				} catch (Exception e) {
					return false;
				}
				if (crl != null && crl.isRevoked (certs [i])) return false;
			}
			return true;
		}
	}
	JSPloader (JSPhandler jh, String jarName, String jarURL) throws JSPloaderException {
		// Classes of the ClassPath libraries are found through the parent when the archive does
		// not define them.
		super ((jh.classPathLoader != null) ? jh.classPathLoader : jh.servletClassLoader);
		handler = jh;
		boolean isWar = jarURL.endsWith (".war");
		String prefix = (isWar) ? "WEB-INF/classes/" : "";
		// Example: jarName hello with a .war URL gives cachePath/hello.war, and any other URL
		// gives cachePath/hello.jar.
		File f = new File (new StringBuffer (jh.cachePath).append("/").append(jarName).append((isWar) ? ".war" : ".jar").toString ());
		try {
			// An existing cache file is used as it is, without reading jarURL again.
			if (!f.exists ()) {
				byte[] archive = read (new URL (jarURL).openStream ());
				OutputStream os = new FileOutputStream (f);
				os.write (archive);
				os.close ();
			}
			jarFileURL = f.toURI ().toURL ();
			jar = new JarFile (f, true);
			for (Enumeration e = jar.entries (); e.hasMoreElements ();) {
				JarEntry je = (JarEntry) e.nextElement ();
				String name = je.getName ();
				// Reading the whole entry verifies its signature: a tampered entry throws SecurityException
				byte[] bytes = read (jar.getInputStream (je));
				if (name.equals ("routing.properties")) routingPages.load (new ByteArrayInputStream (bytes));
				if (!name.startsWith (prefix) || !name.endsWith (".class")) continue;
				// The 6 removed characters are ".class"; entries outside the prefix, such as
				// index.html, are not classes and stay reachable only as resources.
				String className = name.substring (prefix.length (), name.length () - 6).replace ('/', '.');
				classes.put (className, new ClassInfo (bytes, getDomain (je.getCertificates ())));
			}
		} catch (Exception e) {
			// Any failure (download, I/O or a broken signature) becomes a reason 0 exception, and
			// that exception logs itself.
			throw new JSPloaderException (jh, new StringBuffer (toString ()).append(".JSPloader(").append(jarName).append(", ").append(jarURL).append(") ").append(e).toString());
		}
		jh.log.logprint (new StringBuffer (toString ()).append(".JSPloader(").append(jarName).append(", ").append(jarURL).append(") ").append(classes.size ()).append(" classes").toString());
	}
	//The whole stream, closed
	static byte[] read (InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		byte[] buf = new byte [8192];
		// Reads to end of stream; read returns -1 only at the end, so a 0-byte read just loops
		// again.
		for (int n = is.read (buf); n != -1; n = is.read (buf)) baos.write (buf, 0, n);
		is.close ();
		return baos.toByteArray ();
	}
	//One protection domain for each distinct set of certificates
	private ProtectionDomainInfo getDomain (Certificate[] certs) throws Exception {
		Object key = (certs == null) ? "" : Arrays.asList (certs);
		ProtectionDomainInfo pdi = (ProtectionDomainInfo) domains.get (key);
		if (pdi == null) {
			pdi = new ProtectionDomainInfo (certs);
			domains.put (key, pdi);
		}
		return pdi;
	}
	//The CRL of CRLURL, read again once older than CRLperiod seconds
	final synchronized X509CRL getCRL () {
		if (handler.CRLURL == null) return null;
		// Example: with CRLperiod 1, a call 800 ms after the last read returns the kept CRL, and a
		// call 1000 ms or more after it reads the URL again.
		if (crlTime != 0 && System.currentTimeMillis () - crlTime < handler.CRLperiod * 1000L) return crl;
		try {
			InputStream is = new URL (handler.CRLURL).openStream ();
			crl = (X509CRL) CertificateFactory.getInstance ("X.509").generateCRL (is);
			is.close ();
		} catch (Exception e) {
			handler.log.errorPrint (new StringBuffer (toString ()).append(".getCRL ").append(handler.CRLURL).append(" ").append(e).toString());
		}
		// The time is stored even when the read failed, so a failing URL is tried again only after
		// the period, and the previous CRL is kept meanwhile.
		crlTime = System.currentTimeMillis ();
		return crl;
	}
	protected synchronized Class loadClass (String name, boolean resolve) throws ClassNotFoundException {
		ClassInfo ci = (ClassInfo) classes.get (name);
		if (ci == null) return super.loadClass (name, resolve);
		// The check runs on every request for the class, not only when it is first defined, so a
		// later revocation or expiry also blocks classes that are already defined.
		if (!ci.pdi.check ())
			throw new ClassNotFoundException (new StringBuffer ("Invalidated certificate for ").append(name).toString());
		Class c = findLoadedClass (name);
		// Synchronizing the method keeps two threads from defining the same name twice; later
		// calls reuse the class found by findLoadedClass.
		if (c == null) c = defineClass (name, ci.bytes, 0, ci.bytes.length, ci.pdi.pd);
		if (resolve) resolveClass (c);
		return c;
	}
	final int getSize () {
		return classes.size ();
	}
	public InputStream getResourceAsStream (String name) {
		// Entry names are used unchanged, so in a war, files at the root and classes under
		// WEB-INF/classes/ are both reachable by their full names.
		JarEntry je = jar.getJarEntry (name);
		if (je == null) return null;
		try {
			return jar.getInputStream (je);
		} catch (Exception e) {
			return null;
		}
	}
	final long getLastModified (String name) {
		JarEntry je = jar.getJarEntry (name);
		// -1 tells JSPservlet to send no Last-Modified header.
		return (je == null) ? -1 : je.getTime ();
	}
	final Properties getRoutingPages () {
		return routingPages;
	}
	final String getRoutingResource (String name) {
		// Maps an entry page to the page that the requestor is redirected to.
		return routingPages.getProperty (name);
	}
}
