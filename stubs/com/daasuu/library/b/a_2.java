// Stand-in for the FPSAnimator library's AnimCallBack (obfuscated name): called when a particle lands.
package com.daasuu.library.b;

public interface a_2 {
	void a();
}
