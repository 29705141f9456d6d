// Stand-in for the FPSAnimator library's Container (obfuscated name): a group of particles.
package com.daasuu.library;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
	final List<e_2> children = new CopyOnWriteArrayList<e_2>();

	public void a(e_2 child) {
		children.add(child);
	}

	public void b(e_2 child) {
		children.remove(child);
	}

	public void a() {
		children.clear();
	}
}
