/*
 * Base class for a component part: construction hooks the part into its session's dispatcher
 * through a PartEventRelay, and the start and stop events that STSession sends then drive its
 * start() and stop() hooks and its active flag.
 */
package com.pelrara.sametime.core.comparch;

public class STCompPart {

    public STCompPart(String name, STSession session)
        throws DuplicateObjectException
    {
        this.name = null;
        this.session = null;
        active = false;

        this.session = session;
        this.name = name;
        PartEventRelay partrelay = new PartEventRelay(this);
        this.session.getDispatcher().addSTEventListener(partrelay);
    }

    protected void componentLoaded(STCompApi compapi) {};

    private String name;
    private boolean active;
    private STSession session;
    private static int uniqueIdSeed = 1;

    /**
     * Not tied to any instance; each call returns the next value of one static counter, starting
     * at 1.
     */
    public static Integer getUniqueId()
    {
        return new Integer(uniqueIdSeed++);
    }

    public STSession getSession() {
        return session;
    }

    public String toString() {
        return "{" + name + "(part), STSession = " + session + "}";
    }

    public String getName() {
        return name;
    }


    public boolean isActive() {
        return active;
    }

    protected void postEvent(STEvent stevent) {
        session.getDispatcher().sendEvent(stevent);
    }

    protected void sendEvent(STEvent stevent) {
        session.getDispatcher().sendEvent(stevent);
    }

    protected void processSTEvent(STEvent stevent)
    {
        if(stevent instanceof STCompEvent) {
            switch(stevent.getId()) {
            // Id 0 is what STSession.start sends; active turns true only after start() returns.
            case 0:
                start();
                active = true;
                stevent.setConsumed(true);
                break;

            case 1:
                // Id 1 comes from STSession.stop; active is cleared before stop() runs.
                active = false;
                stop();
                stevent.setConsumed(true);
                break;

            default:
                break;
            }
        }
    }

    protected void start() {
    } // start()


    protected void stop() {
    }


}
