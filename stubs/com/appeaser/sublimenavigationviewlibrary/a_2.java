// Stand-in for the SublimeNavigationView library's navigation menu event listener (obfuscated name).
package com.appeaser.sublimenavigationviewlibrary;

public interface a_2 {
	enum a_3 {
		CLICKED
	}

	boolean a(a_3 event, d item);
}
