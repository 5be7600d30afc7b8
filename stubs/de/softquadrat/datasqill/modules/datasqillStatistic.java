// Stand-in for the host's datasqillStatistic: one named figure of a run.
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {

	private final String name;

	private final long value;

	public datasqillStatistic(long hostId, String name, long value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}
}
