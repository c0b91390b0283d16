package MidaVia;

/**
 * Failure to load an archive or one of its servlets. reason 4: certificate revoked,
 * reason 5: archive not defined, 0 otherwise.
 */
public class JSPloaderException extends Exception {
	int reason = 0;
	public JSPloaderException (JSPhandler jh, String msg) {
		this (jh, msg, 0);
	}
	public JSPloaderException (JSPhandler jh, String msg, int reason) {
		super (msg);
		this.reason = reason;
		// Every instance is logged as it is built, even when the caller then handles it.
		jh.log.errorPrint (new StringBuffer ("JSPloaderException ").append(msg).append(" reason ").append(reason).toString());
	}
}
