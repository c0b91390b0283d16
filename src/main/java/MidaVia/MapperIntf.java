package MidaVia;

/** Routing of a requestor to a subscribed server in its country */
public interface MapperIntf {
	/** Why the last ask of the publisher failed, or null when it worked */
	String getMessage ();
	/** Asks the publisher for its subscribed servers again */
	void checkAll (int counter);
	/** A server in the country of address, else the next server in turn; null when there is none */
	String getServer (String address);
}
