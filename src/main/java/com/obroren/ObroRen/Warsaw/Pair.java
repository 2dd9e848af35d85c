/*
 * Holds two values of possibly different types, set once in the constructor and read back through
 * getters.
 */
package com.obroren.ObroRen.Warsaw;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
	private A element0;
	private B element1;

	public Pair(A element0, B element1) {
		this.element0 = element0;
		this.element1 = element1;
	}

	public A getElement0() {
		return element0;
	}

	public B getElement1() {
		return element1;
	}
}
