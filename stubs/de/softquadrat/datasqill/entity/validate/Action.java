// Stand-in for the host's Action: the action text, its targets, sources and named attributes.
package de.softquadrat.datasqill.entity.validate;

import java.util.List;
import java.util.Map;

public class Action {

	private final String action;

	private final List<ObjectDs> targets;

	private final List<ObjectDs> sources;

	private final Map<String, String> attributes;

	private final long executingHostId;

	public Action(String action, List<ObjectDs> targets, List<ObjectDs> sources, Map<String, String> attributes, long executingHostId) {
		this.action = action;
		this.targets = targets;
		this.sources = sources;
		this.attributes = attributes;
		this.executingHostId = executingHostId;
	}

	public String getAction() {
		return action;
	}

	public List<ObjectDs> getTargets() {
		return targets;
	}

	public List<ObjectDs> getSources() {
		return sources;
	}

	/** The one target of the given object type, null when there is none or more than one. */
	public ObjectDs getSingleTargetObject(long objectTypeId) {
		ObjectDs found = null;
		for (ObjectDs target : targets) {
			if (target.getSqtsObjectTypeId().longValue() == objectTypeId) {
				if (found != null) {
					return null;
				}
				found = target;
			}
		}
		return found;
	}

	public char getAttributesChar(String name, char defaultValue) {
		String value = attributes.get(name);
		return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
	}

	public Long getAttributesNumber(String name, Long defaultValue) {
		String value = attributes.get(name);
		return value == null || value.isBlank() ? defaultValue : Long.valueOf(value.trim());
	}

	public long getExecutingHostId() {
		return executingHostId;
	}
}
