/*
 * Lombok generates the accessors for the three fields, and getAllJarNames merges the two lists
 * into one class path.
 */
package com.belnovio.system.classloader.servlet;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The jars one application needs on its class path: its own jars and the jars it shares with the
 * other applications that the same server hands out.
 */
@Getter
@Setter
public class AppJars {

	private String application;

	private List<String> jarNames = new ArrayList<>();

	private List<String> sharedJarNames = new ArrayList<>();

	/**
	 * Own jars first, then the shared ones, in the order they were given.
	 */
	public List<String> getAllJarNames() {
		final List<String> all = new ArrayList<>();
		if (jarNames != null) {
			all.addAll(jarNames);
		}
		if (sharedJarNames != null) {
			for (String name : sharedJarNames) {
				// Only the shared names are checked for duplicates, so a name repeated within
				// jarNames stays repeated. For example, [a, b] and [b, c] give [a, b, c].
				if (!all.contains(name)) {
					all.add(name);
				}
			}
		}
		return all;
	}
}
