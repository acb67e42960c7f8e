package com.pelrara.sametime.stlinks.client;

class  LocalAddressThread extends Thread {

    LocalAddressThread(STLinksApplet applet) {
		this.applet = applet;
	}

    /**
     * Works out the local address off the caller's thread.
     */
    public void run() { applet.calcLocalAddress(); }

    private final STLinksApplet applet;
}
