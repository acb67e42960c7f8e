/*
 * Groups a set of FlowTestClients for one flow-test round and judges their sample times. addSample
 * stores each FlowSampleRecord and remembers its client by id, which getUnmatchedClients uses to
 * see who has answered. checkFastPool sorts the samples and, when the time ratio and then a
 * neighbour gap exceed their limits, charges an other event to each client above that gap.
 * checkSlowPool charges a fast event to each client whose time beats a reference speed. Those
 * events land in the clients' own vectors, where FlowTestClient counts them.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.VectorSorter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FlowTestPool {
    private int poolId = 0;
    private static int counter = 0;
    private static Diagnostic flowTest3Log = null;
    private static Diagnostic analysisLog = null;
    private static Diagnostic flowTest1Log = null;
    private FlowControlParameters settings;
    private Vector samples;
    private long startTime = 0;
    private int threshold = 0;
    private Vector clients = null;
    private Hashtable clientsById = null; 
    
    static {
        flowTest1Log = Diagnostic.getDiagnostic("FlowTest1");
        analysisLog = Diagnostic.getDiagnostic("FlowTest2");
        flowTest3Log = Diagnostic.getDiagnostic("FlowTest3");
        analysisLog.setEnabledIfUnfiltered(false);
        flowTest3Log.setEnabledIfUnfiltered(false);
    }

    /**
     * Synchronized so that pools created on different threads never share an id; ids count up from
     * 0.
     */
    public synchronized static int nextCounter() {
        return counter++;
    }

    public Vector getSamples() {
        if (null == samples) {
            samples = new Vector();
        }

        return samples;
    }

    public void setSettings(FlowControlParameters settings) {
        this.settings = settings;
    }

    public FlowControlParameters getSettings() {
        return this.settings;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Returns the clients whose id has not passed through addSample, in the order of the clients
     * vector.
     */
    public Enumeration getUnmatchedClients() {
        Enumeration e = null;
        FlowTestClient client = null;
        Vector toReturn = new Vector();

        e = clients.elements();
        while (e.hasMoreElements()) {
            client = (FlowTestClient) e.nextElement();
            Integer id = new Integer(client.getClientId());
            if (false == clientsById.containsKey(id)) {
                toReturn.addElement(client);
            }
        }

        return toReturn.elements();
    }

    /**
     * Counts sample records, not distinct clients, so two samples from one client count twice.
     */
    public boolean hasAllSamples() {
        if (getSamples().size() >= clients.size()) {
            return true;
        }

        return false;
    }

    public void checkFastPool() {
        Vector newSamples = null;

        if (this.clients.size() > 1) {
            int maxRatio = 0;
            int maxDifference = 0;
            int gap = 0;
            int lowGap = 0;

            // Sorts a clone so the pool's own samples stay in the order they were added. The code
            // then reads the first element as the highest time and the last as the lowest, and it
            // expects at least one sample.
            newSamples = (Vector) getSamples().clone();

            VectorSorter sorter = new VectorSorter();
            sorter.setElements(newSamples);
            sorter.sort();

            maxRatio = getSettings().getMaxAdjacentRatio();
            int high = (int) ((FlowSampleRecord) newSamples.firstElement()).getTime();
            int low = (int) ((FlowSampleRecord) newSamples.lastElement()).getTime();
            // A lowest time of 0 or less is raised to 1 so the division below cannot be by zero;
            // high 400 with low 0 gives a ratio of 400.
            if (low <= 0) {
                low = 1;
            }

            int ratio = high / low;
            if (ratio > maxRatio) {
                int cur = 0;
                FlowSampleRecord previous = null;
                FlowSampleRecord current = null;

                gap = 0;
                lowGap = 0;
                maxDifference = getSettings().getMaxAdjacentDifference();
                analysisLog.detail("FAST POOL flow test[" + getPoolId() + "] -------------------------");

                // Find the largest gap between neighbouring samples
                previous = (FlowSampleRecord) newSamples.elementAt(0);
                // cur is the absolute time difference between neighbours i and i+1, and lowGap
                // keeps the index just above the widest gap. Example: with times 900, 850, 120,
                // 100, a ratio limit of 5 and a difference limit of 500, the step from 850 to 120
                // gives 730 at i=1 and stops the scan.
                for (int i = 0; i < newSamples.size() - 1; i++) {
                    current = (FlowSampleRecord) newSamples.elementAt(i + 1);
                    cur = Math.abs(previous.compareTo(current));
                    if (cur > gap) {
                        gap = cur;
                        lowGap = i;
                    }
                    if (gap >= maxDifference) {
                        break;
                    }

                    previous = current;
                }

                // Only records at or above the gap, indices 0 to lowGap, get an other event; in
                // the example these are the clients with 900 and 850.
                if (gap >= maxDifference) {
                    for (int i = 0; i <= lowGap; i++) {
                        ((FlowSampleRecord) newSamples.elementAt(i)).getClient().recordOtherEvent();
                    }
                }
                analysisLog.detail("FlowTest analysis: WARNINGS ISSUED");
                analysisLog.detail("FlowTest analysis: gap = " + gap);
            } else {
                analysisLog.detail("FAST POOL flow test[" + getPoolId() + "] -------------------------");
                analysisLog.detail("FlowTest analysis: NO WARNINGS ISSUED");
                analysisLog.detail("FlowTest analysis: ratio = " + ratio);
            }
        }
    }

    public void checkSlowPool(int referenceSpeed) {
        if (clients.size() <= 0) {
            return;
        }
        if (referenceSpeed < 0) {
            return;
        }

        Vector newSamples = null;
        FlowSampleRecord record = null;
        FlowTestClient client = null;

        newSamples = (Vector) getSamples().clone();

        analysisLog.detail("SLOW POOL flow test[" + getPoolId() + "] -------------------------");
        for (int i = 0; i < newSamples.size(); i++) {
            record = (FlowSampleRecord) newSamples.elementAt(i);
            client = record.getClient();

            // A time strictly below referenceSpeed counts as fast; a time equal to it does not.
            if (record.getTime() < referenceSpeed) {
                client.recordFastEvent();
                analysisLog.detail("user[" + record.getUser() + "] time[" + record.getTime() + "] reference_speed[" + referenceSpeed + "] FAST!");
            }
        }
        analysisLog.detail("--------------------------------------------");
    }

    public void setClients(Vector clients) {
        this.clients = clients;
    }

    public Vector getClients() {
        return this.clients;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return this.threshold;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public int getPoolId() {
        return this.poolId;
    }

    /**
     * The record's client must already be set through setClient, since its id is read here. Repeat
     * samples from one client overwrite the same map entry, but each is still added to the samples
     * vector.
     */
    public void addSample(FlowSampleRecord record) {
        FlowTestClient client = record.getClient();
        Integer clientId = new Integer(client.getClientId());

        clientsById.put(clientId, client);
        getSamples().addElement(record);
    }

    /**
     * Removes the first client with this id from the clients vector, which is the same vector the
     * caller passed to the constructor. Its samples and its clientsById entry stay in place.
     */
    public boolean removeClient(int clientId) {
        boolean toReturn = false;
        FlowTestClient client = null;

        for (int i = 0; i < clients.size(); i++) {
            client = (FlowTestClient) clients.elementAt(i);
            if (client.getClientId() == clientId) {
                clients.removeElementAt(i);
                toReturn = true;
                break;
            }
        }

        return toReturn;
    }

    public FlowTestPool(int threshold, Vector clients, FlowControlParameters settings) {
        setSettings(settings);
        setPoolId(nextCounter());
        setThreshold(threshold);
        setClients(clients);
        setStartTime(System.currentTimeMillis());
        clientsById = new Hashtable();
    }
}
