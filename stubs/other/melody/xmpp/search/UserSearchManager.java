// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: user search (jabber:iq:search).
package other.melody.xmpp.search;

import org.jivesoftware.smack.Connection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.Form;
import other.melody.xmpp.ReportedData;

public class UserSearchManager {

	private final org.jivesoftware.smackx.search.UserSearchManager manager;

	public UserSearchManager(Connection connection) {
		manager = new org.jivesoftware.smackx.search.UserSearchManager(connection);
	}

	public Form getSearchForm(String searchService) throws XMPPException {
		return XMPPException.call(() -> new Form(manager.getSearchForm(searchService)));
	}

	public ReportedData getSearchResults(Form searchForm, String searchService) throws XMPPException {
		return XMPPException.call(() -> new ReportedData(manager.getSearchResults(searchForm.getSmackForm(), searchService)));
	}
}
