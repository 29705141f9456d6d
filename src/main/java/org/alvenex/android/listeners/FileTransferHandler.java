/*
 * Hands each incoming file transfer request to the MelodyService singleton, then raises the app's
 * file-transfer notification; it keeps no state between requests.
 */
package org.alvenex.android.listeners;

import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.AppExitHelper;

import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferRequest;

/**
 * This class handles file transfers.
 * 
 */
public class FileTransferHandler implements FileTransferListener {

  @Override
    public void fileTransferRequest(final FileTransferRequest request) {
    // incoming file transfer
    MelodyService.getInstance().handleFileTransferRequest(request);
    AppExitHelper.notifyFileTransfer();
  }
}
