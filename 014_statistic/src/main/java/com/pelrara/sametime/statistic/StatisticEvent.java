package com.pelrara.sametime.statistic;

import java.util.Map;

/**
 * The statistics one provider sent, as names and values.
 */
public class StatisticEvent {

	private final Map m_statistics;

	StatisticEvent(Map statistics) {
		// The map is stored as given, not copied.
		m_statistics = statistics;
	}

	/** The statistics, String names to String values. */
	public Map getStatistics() {
		return m_statistics;
	}
}
