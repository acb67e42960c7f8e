package com.pelrara.sametime.stlinks.client;

import static org.junit.Assert.assertEquals;

import com.pelrara.stubs.applet.AppletHost;
import com.pelrara.stubs.applet.Page;

import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.util.Properties;

import org.junit.Test;

public class ChatInputAppletTest {

	@Test
	public void typedTextGoesToThePage() throws Exception {
		Page page = new Page();
		// The page functions the applet calls; sendText records each text it is given.
		page.eval("var said = []; function inputAppletStarted() {} function responding(on) {}"
				+ " function sendText(text) { said.push(text); }");
		ChatInputApplet applet = new ChatInputApplet();
		AppletHost host = new AppletHost(page, applet, new Properties());
		host.start();
		applet.setEnabled(true);
		TextArea input = (TextArea) applet.getComponent(0);
		input.setText("  hello \n  page ");
		// Enter is pressed and released, after which the page holds the single text "hello page"
		// (no '|' in the join) and the input is empty.
		applet.keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		applet.keyReleased(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals("hello page", page.eval("said.join('|')"));
		assertEquals("", input.getText());
	}
}
