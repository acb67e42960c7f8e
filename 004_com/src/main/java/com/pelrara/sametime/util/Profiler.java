package com.pelrara.sametime.util;

import java.util.Timer;
import java.util.TimerTask;

/**
    Class used to handle profiling.
**/
public class Profiler
{
    //Singleton
    private static Profiler _singleton = null;
    private Timer _timer;
    private TimerTask _task;
    private int totalCount;

    private long intervalSum;
    private long maxInterval;
    /**
     * Always false, so startProfiling never schedules the timer.
     */
    private final boolean enabled = false;

    /**
        Only constructor. Private so only singleton can create.
    **/
    private Profiler(){

        totalCount = 0;
        intervalSum = 0;
        maxInterval = 0;
        _timer = new Timer();
        // Prints the totals every 30 seconds once scheduled, after a 1 second delay.
        _task = new TimerTask(){

             public void run(){
                 printResults();
             }
        };
    }

    /**
       Get the singleton profiler object.
       @return the singleton profiler object.
    **/
    public static Profiler getInstance(){
        if(_singleton == null) _singleton = new Profiler();
        return _singleton;
    }

    /**
        Starts profiling. Schedule the profile event. Run every 30 seconds.
    **/
    public void startProfiling(){
        if(!enabled) return;
        // A TimerTask can be scheduled only once, so a second call would throw
        // IllegalStateException.
        _timer.schedule(_task, 1000, 30 * 1000);

    }

    /**
        Add sample data to the profiler. If the time is larger then the last
        recorded max update accordingly.
        @param interval the interval that was used.
    **/
    public void addData(long interval){
        this.totalCount++;
        this.intervalSum += interval;
        if(interval > maxInterval) maxInterval = interval;

    }

    /**
        Add sample data to the profiler. If the time is larger then the last
        recorded max update accordingly. This method should be used when a
        set of times was calculated, and only the averge times and max count
        was preserved.
        @param avgInterval the Avg interval of the measurements
        @param totalCount the count of emasurements that the avg count
                          represents.
    **/
    public void addData(long avgInterval, int totalCount){
        this.totalCount += totalCount;
        this.intervalSum += avgInterval;
        if(avgInterval > maxInterval) maxInterval = avgInterval;
    }
    /**
        This method is used to print the results of measurements.
    **/
    private void printResults(){
        // Divides by totalCount, which throws ArithmeticException if no data has been added.
        System.out.println("Avg Size:" + intervalSum/totalCount +
                           " total Time:" + totalCount +
                           " total Data:" + intervalSum +
                           " max size:" + maxInterval);
    }

    /**
        Prints that profiling has stopped.
    **/
    public void stopProfiling(){
        System.out.println("Profiling Stopped");
    }

}
