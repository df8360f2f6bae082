package com.brinorix.extractor.configuration;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the types of one group, its links to previous groups and a key/value map that flush can
 * write to a temporary file and the map accessors read back on demand. The map accessors are
 * synchronized, as the group threads of one layer share the groups.
 */
public class TypeGroup {
	private Logger out;

	private String groupId;
	private List<Type> types;

	private Set<TypeGroup> previousGroups;
	private int referenceNextGroupsNb;
	private int nextGroupsNb;
	private int layerLevel;

	private Map<String, Integer> values;
	private boolean changed;
	private String filePath;

	public TypeGroup(Logger out, String groupId) {
		this.out = out;
		this.groupId = groupId;
		this.types = new LinkedList<>();

		previousGroups = new HashSet<>();
		nextGroupsNb = 0;
		layerLevel = 0;

		values = new HashMap<>();
		changed = false;
		filePath = null;
	}

	public void registerType(Type type) {
		types.add(type);
	}

	public Iterable<Type> getTypes() {
		return types;
	}

	public int getTypesNb() {
		return types.size();
	}

	/**
	 * Hash and equality use groupId alone, so two instances with the same id count as one group in
	 * sets.
	 */
	public int hashCode() {
		if (groupId != null) {
			return groupId.hashCode();
		}

		return super.hashCode();
	}

	public boolean equals(Object value) {
		if (value == null) {
			return false;
		}

		if (value instanceof TypeGroup) {
			return ((TypeGroup) value).getGroupId().equals(groupId);
		}

		return false;
	}

	public void addPreviousGroup(TypeGroup previousGroup) {
		if (previousGroup == null) {
			return;
		}

		// A duplicate previous group is skipped so that referenceNextGroupsNb counts each distinct
		// successor only once.
		if (previousGroups.contains(previousGroup)) {
			return;
		}

		previousGroup.referenceNextGroupsNb++;
		previousGroups.add(previousGroup);
	}

	public void resetNextGroupsNb() {
		// Restores the working counter from the reference count, so sortGroups can be run again
		// after an earlier sort has consumed it.
		nextGroupsNb = referenceNextGroupsNb;
	}

	public void decrementNextGroupsNb() {
		nextGroupsNb--;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setLayerLevel(int level) {
		layerLevel = level;
	}

	public int getLayerLevel() {
		return layerLevel;
	}

	public Iterable<TypeGroup> getPreviousGroups() {
		return previousGroups;
	}

	public int getNextGroupsNb() {
		return nextGroupsNb;
	}

	/**
	 * Sorts groups into layers: groups with no next groups are layer 0, then their previous groups
	 * once all successors are placed. If A is a previous group of B, B gets layer 0, A gets layer
	 * 1, and 2 is returned. Groups on a cycle never reach zero and are left out of sortedGroups.
	 */
	public static int sortGroups(Collection<TypeGroup> allGroups, List<TypeGroup> sortedGroups) {
		List<TypeGroup> layerGroups = new LinkedList<>();

		for (TypeGroup group : allGroups) {
			group.resetNextGroupsNb();

			if (group.getNextGroupsNb() == 0) {
				layerGroups.add(group);
			}
		}

		int layerLevel = 0;

		while (layerGroups.size() > 0) {
			// Only groups queued before this pass belong to the current layer; groups added during
			// the pass form the next layer.
			int max = layerGroups.size();

			while (max > 0) {
				max--;

				TypeGroup group = layerGroups.remove(0);
				sortedGroups.add(group);
				group.setLayerLevel(layerLevel);

				for (TypeGroup previousGroup : group.getPreviousGroups()) {
					previousGroup.decrementNextGroupsNb();

					if (previousGroup.getNextGroupsNb() == 0) {
						layerGroups.add(previousGroup);
					}
				}
			}

			layerLevel++;
		}

		return layerLevel;
	}

	public synchronized void put(String key, int value) {
		// A null map means the values were flushed to disk, so they are read back from filePath
		// first.
		if (values == null) {
			reload();
		}
		values.put(key, value);
		changed = true;
	}

	public synchronized Integer get(String key) {
		if (values == null) {
			reload();
		}
		return values.get(key);
	}

	public synchronized Set<String> getKeys() {
		if (values == null) {
			reload();
		}
		return values.keySet();
	}

	public synchronized void flush(String temporaryPath) {
		if (values == null) {
			return;
		}

		// The map is written again only if it changed or has never been written.
		if (changed || filePath == null) {
			filePath = FileHelper.writeFile(out, FileHelper.buildFilePath(temporaryPath, groupId, "tmp"), values);
		}

		// The map is dropped from memory only when a file holds it; if writeFile returns null, the
		// values stay in memory. It is not cleared, so a key set handed out before stays whole.
		if (filePath != null) {
			values = null;
			changed = false;
		}
	}

	@SuppressWarnings("unchecked")
	private void reload() {
		values = (Map<String, Integer>) FileHelper.readFile(out, filePath);
	}
}
