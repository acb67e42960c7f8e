package com.pelrara.sametime.stlinks.client;

class  STLinksApplet$1 extends Thread {

    STLinksApplet$1(STLinksApplet applet) {
		this.applet = applet;
	}

    public void run() { applet.calcLocalAddress(); }

    private final STLinksApplet applet;
}
