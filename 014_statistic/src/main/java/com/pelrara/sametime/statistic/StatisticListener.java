package com.pelrara.sametime.statistic;

import java.util.EventListener;

/**
 * Listens to the statistics that the providers send.
 *
 * @see StatisticService#addStatisticListener
 */
public interface StatisticListener extends EventListener {

	/**
	 * Called once for each batch of statistics a provider sends.
	 */
	void statisticDataReceived(StatisticEvent event);
}
