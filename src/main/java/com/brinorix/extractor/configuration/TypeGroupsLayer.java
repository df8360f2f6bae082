/*
 * Groups that share one layer level, kept as a linked list tagged with the level given at
 * construction.
 */
package com.brinorix.extractor.configuration;

import java.util.LinkedList;

public class TypeGroupsLayer extends LinkedList<TypeGroup> {
	private static final long serialVersionUID = -4152120281213792736L;

	private int layerLevel;

	public TypeGroupsLayer(int level) {
		layerLevel = level;
	}

	public int getLayerLevel() {
		return layerLevel;
	}
}
