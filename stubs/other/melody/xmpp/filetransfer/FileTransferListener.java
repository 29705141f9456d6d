// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: incoming file transfer offers; register it with Smack's FileTransferManager.
package other.melody.xmpp.filetransfer;

public interface FileTransferListener extends org.jivesoftware.smackx.filetransfer.FileTransferListener {

	void fileTransferRequest(FileTransferRequest request);

	@Override
	default void fileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest request) {
		fileTransferRequest(new FileTransferRequest(request));
	}
}
