/*
 * Reads a whole file into a byte array sized from its length, looping because one read call may
 * return fewer bytes than were asked for.
 */
package org.alvenex.android.mass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helper of the upload code.
 */
public class FileHelper {
	public static byte[] readFileBytes(String path) throws IOException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				// A stream that ends before the stated length stops the loop, and the bytes not
				// filled stay zero.
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return bytes;
	}
}
