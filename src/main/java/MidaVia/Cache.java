package MidaVia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Address ranges and their country codes, read from the file at construction when it exists,
 * written back by save.
 */
public class Cache implements CacheIntf {
	String file;
	TreeMap ranges = new TreeMap (); // first address -> { code, last address }
	public Cache (String file) {
		this.file = file;
		try {
			ObjectInputStream ois = new ObjectInputStream (new FileInputStream (file));
			ranges = (TreeMap) ois.readObject ();
			ois.close ();
		} catch (Exception e) {
			// no file yet, or not readable: the cache starts empty
		}
	}
	public synchronized String get (long address) {
		// floorEntry picks the range with the greatest first address not above address; ranges are
		// not merged, so a later start hides the rest of an earlier, overlapping range.
		Map.Entry e = ranges.floorEntry (new Long (address));
		if (e == null) return null;
		Object[] range = (Object[]) e.getValue ();
		// Past that range's last address lies a gap: with 100..200 stored, 150 gives its code and
		// 201 gives null.
		return (address <= ((Long) range [1]).longValue ()) ? (String) range [0] : null;
	}
	public synchronized void put (String code, long add1, long add2) {
		// A range with the same first address replaces the stored one.
		ranges.put (new Long (add1), new Object[] { code, new Long (add2) });
	}
	public synchronized void save () {
		try {
			ObjectOutputStream oos = new ObjectOutputStream (new FileOutputStream (file));
			oos.writeObject (ranges);
			oos.close ();
		} catch (Exception e) {
			// kept in memory, written at the next save
		}
	}
}
