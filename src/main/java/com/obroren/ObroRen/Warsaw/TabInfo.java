package com.obroren.ObroRen.Warsaw;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A tab of a TabHost whose content is a fragment: its tag, the fragment class and arguments, and
 * the fragment once made.
 */
public class TabInfo {
	private String tag;
	private Class<?> clazz;
	private Bundle args;
	private Fragment fragment;

	public TabInfo(String tag, Class<?> clazz, Bundle args) {
		this.tag = tag;
		this.clazz = clazz;
		this.args = args;
	}

	public String getTag() {
		return tag;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public Bundle getArgs() {
		return args;
	}

	public Fragment getFragment() {
		return fragment;
	}

	/**
	 * Set once the tab's fragment has been made; until then getFragment returns null.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
