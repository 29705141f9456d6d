// Stand-in for the SuperToasts library's Style (obfuscated name): the callers pass a default one.
package com.c.a.a.a;

public class a_2 {
}
