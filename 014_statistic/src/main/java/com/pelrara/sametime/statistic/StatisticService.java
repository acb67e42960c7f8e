package com.pelrara.sametime.statistic;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The API of the statistic component (StatisticComp): collects statistics from the server
 * components that provide them, at a given interval.
 */
public interface StatisticService extends STCompApi {
}
