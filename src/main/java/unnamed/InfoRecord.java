/*
 * Holds one record's text fields and three lists; the constructor creates the lists, so they are
 * non-null unless reassigned later.
 */
package unnamed;

import java.util.Vector;

public final class InfoRecord {

	public Vector entries = null;
	public Vector values = null;
	public Vector tags = null;
	public String title = null;
	public String region;
	public String code;
	public String status;
	public String date;
	public String venue;
	public String summary;
	public String label;
	public String detail;
	public String note;
	public String result = null;
	public String wides, noBalls, legByes, byes;

	public InfoRecord() {
		entries = new Vector();
		values = new Vector();
		tags = new Vector();
	}
}
