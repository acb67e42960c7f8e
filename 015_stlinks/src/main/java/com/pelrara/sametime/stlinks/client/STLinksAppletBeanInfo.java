package com.pelrara.sametime.stlinks.client;

import java.beans.SimpleBeanInfo;

/**
* STLinksAppletBeanInfo provides information on STLinksApplet to the Java direct manipulation Bean
* programs, so that the Applet can be manipulated by such tools.
*/

public class STLinksAppletBeanInfo extends SimpleBeanInfo {

}
