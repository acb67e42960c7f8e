package com.pelrara.sametime.statistic;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * Collects statistics from the server components that provide them, at a given interval.
 */
public interface StatisticService extends STCompApi {

	void addStatisticListener(StatisticListener listener);

	void removeStatisticListener(StatisticListener listener);

	/**
	 * @param interval seconds between two collections
	 * @param statisticType 0 to collect from the providers on the local server only, 1 from
	 * the providers on all servers
	 */
	void startCollectStatistics(int interval, int statisticType);

	void stopCollectStatistics();
}
