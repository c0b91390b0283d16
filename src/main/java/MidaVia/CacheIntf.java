package MidaVia;

/** Country codes of address ranges */
public interface CacheIntf {
	/** The country code of the range that holds address, or null */
	String get (long address);
	/**
	 * Records code for add1 through add2, both ends included, as numbers of Mapper.getLongAddress.
	 */
	void put (String code, long add1, long add2);
	void save ();
}
