// Stand-in for the FPSAnimator library's Container: a group of particles.
package com.daasuu.library;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Container {
	final List<DisplayObject> children = new CopyOnWriteArrayList<DisplayObject>();

	public void addChild(DisplayObject child) {
		children.add(child);
	}

	public void removeChild(DisplayObject child) {
		children.remove(child);
	}

	public void removeAllChildren() {
		children.clear();
	}
}
