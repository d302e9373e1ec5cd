/*
 * A named group of tracks. Two groups are equal when their names are equal, so a Vector lookup can
 * find a group by name.
 */
package unnamed;

import java.util.Vector;

final class TrackBucket {

	String name;
	
	Vector tracks;
	
	/**
	 * The adapter argument is not stored.
	 */
	public TrackBucket(ItemAdapter adapter, String name) {
		this.name = name;
		tracks = new Vector();
	}
	
	public final boolean equals(Object object) {
		if(object instanceof TrackBucket) {
			return name.equals(((TrackBucket)object).name);
		}
		return super.equals(object);
	}
}
