// Stand-in for the SuperToasts library's Style: the callers pass a default one.
package com.github.johnpersano.supertoasts.library;

public class Style {
}
