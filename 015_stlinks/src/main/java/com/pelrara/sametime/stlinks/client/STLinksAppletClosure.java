package com.pelrara.sametime.stlinks.client;

class  STLinksAppletClosure extends Thread {

    STLinksAppletClosure(STLinksApplet applet) {
		this.applet = applet;
	}

    public void run() { applet.calcLocalAddress(); }

    private final STLinksApplet applet;
}
