// Stand-in for the FPSAnimator library's AnimCallBack: called when a particle lands.
package com.daasuu.library.callback;

public interface AnimCallBack {
	void call();
}
