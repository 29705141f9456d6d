// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: the rows of a search result.
package other.melody.xmpp;

import java.util.Iterator;

public class ReportedData extends org.jivesoftware.smackx.ReportedData {

	public ReportedData(org.jivesoftware.smackx.ReportedData data) {
		for (Iterator<Column> it = data.getColumns(); it.hasNext();)
			addColumn(it.next());
		for (Iterator<Row> it = data.getRows(); it.hasNext();)
			addRow(it.next());
	}
}
