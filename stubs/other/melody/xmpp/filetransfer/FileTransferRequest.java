// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an incoming file transfer offer (XEP-0096).
package other.melody.xmpp.filetransfer;

import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class FileTransferRequest {

	private final org.jivesoftware.smackx.filetransfer.FileTransferRequest request;

	FileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest request) {
		this.request = request;
	}

	public String getFileName() {
		return request.getFileName();
	}

	public IncomingFileTransfer accept() {
		return request.accept();
	}
}
