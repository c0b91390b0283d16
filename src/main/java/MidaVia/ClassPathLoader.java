package MidaVia;

import java.io.File;
import java.net.URLClassLoader;
import java.net.URL;

/**
 * Loader of the libraries of the ClassPath init parameter, the parent of every archive loader.
 * Relative entries are taken from the web application's real path.
 */
class ClassPathLoader extends URLClassLoader {
	ClassPathLoader (JSPhandler jh, String URI, String URIRealPath) {
		// Starts with no URLs and the servlet's loader as parent; each ClassPath entry is appended
		// below.
		super (new URL [0], jh.servletClassLoader);
		for (int i = 0; i < jh.classPath.length; i++) {
			File f = new File (jh.classPath [i]);
			if (!f.isAbsolute ()) f = new File (URIRealPath, jh.classPath [i]);
			try {
				addURL (f.toURI ().toURL ());
			} catch (Exception e) {
				// A bad entry is logged and skipped; the remaining entries are still added.
				jh.log.errorPrint (new StringBuffer (toString ()).append(".ClassPathLoader(").append(URI).append(") ").append(jh.classPath [i]).append(" ").append(e).toString());
			}
		}
	}
}
