/*
 * Hosts a text area in a web page and reports to the page's JavaScript through JSObject: typing
 * toggles responding(true/false), and Enter sends the whitespace-collapsed text with
 * sendText(...). The area starts disabled and grey; the page must call setEnabled(true) before
 * getText returns anything. init builds the component, and start then binds the JavaScript window
 * and announces inputAppletStarted().
 */
package com.pelrara.sametime.stlinks.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

// Chat text input applet that forwards typed text to the page's JavaScript
public class ChatInputApplet extends Applet implements  KeyListener
{
    private final static int INPUT_WIDTH = 50;
    private final static int INPUT_HEIGHT = 2;

    /**
     * Set by keyPressed; Enter only sends when this is true, so a release with no matching press
     * in this applet is ignored.
     */
    private boolean           m_keyPressed = false;

    /**
     * Tracks whether responding(true) has been reported, so each transition between empty and
     * non-empty text produces exactly one call.
     */
    public boolean isResponding = false;
    private TextComponent component = null;
    private Font         m_font;
    private  String jsCommand = "";
    private JSObject js;


    // Applet methods
    public void init()
    {
        initInputPanel();
    }
    public void start()
    {
        super.start ();
        try {
            // If this throws, js stays null and every later execute call fails inside its own try
            // and is only logged.
            js = JSObject.getWindow(this);
        } catch(Exception e) {
            debug("*** executing: exception: " + e.getMessage());
        }
        // Input stays disabled until the page enables it.
        setEnabled(false);
        execute("inputAppletStarted()");
    }

    // Set the state of the key press
    public void setKeyPressed(boolean pressed)
    {
        m_keyPressed = pressed;
    }


    // Return the panel text
    public String getText()
    {
        // A disabled area yields null and keeps its text; otherwise the text is taken and the
        // field cleared.
        if (!component.isEnabled()) {
            return null;
        }
        isResponding = false;
        String ret = component.getText();
        component.setText("");
        return ret;
    }
    public void initInputPanel()
    {
        // Create the component.
        component = new TextArea (null, INPUT_HEIGHT, INPUT_WIDTH, TextArea.SCROLLBARS_VERTICAL_ONLY);
        component.setBackground(SystemColor.window);
        m_font = new Font("Arial, Helvetica", Font.PLAIN, 12);
          component .setFont(m_font);
          component .addKeyListener (this);
        // Set the layout manager.
        setLayout(new BorderLayout());
        // Add the text field to the panel
        add("Center", component);
        // Call Component.invalidate() to validate the panel.
        invalidate();
        requestFocus();
    }
    public void requestFocus()
    {
        component.requestFocus();
    }

    public void setEnabled(boolean f)
    {
      if (f) {
        component.setBackground(Color.white);
      } else {
        component.setBackground(Color.gray);
      }
      component.setEnabled(f);
    }
    public void loggedOut(int errCode)
    {
        setEnabled(false);
        component.setBackground(Color.gray);
    }

    // event consumption
    public void keyTyped   (KeyEvent e)
    {
    }
    public void keyPressed (KeyEvent e)
    {
      setKeyPressed(true);
    }
    public void keyReleased(KeyEvent e)
    {
      // Every key except Enter only updates the responding state from whether the area holds text.
      if (e.getKeyCode() != KeyEvent.VK_ENTER) {
        if (!isResponding && component.getText().length() != 0) {
          isResponding = true;
          execute("responding(true)");
        } else if (isResponding && component.getText().length() == 0) {
          isResponding = false;
          execute("responding(false)");
        }
        return;
      }
      if (!m_keyPressed) {
        return;
      }
      // This reads and clears the field; a disabled area gives null, which becomes an empty string
      // below.
      String text = getText();
      if (text != null && text.length() > 0) {

        // Collapse runs of whitespace into single spaces
        StringTokenizer tokenizer = new StringTokenizer (text);

        // Tokens split on default whitespace, so "  hi\n  there " becomes "hi there" and text that
        // is only whitespace becomes "".
        if (tokenizer.countTokens () == 0) {
          text = "";
        } else {
          text = tokenizer.nextToken ();
          while (tokenizer.hasMoreTokens ())
            text = text + " " + tokenizer.nextToken ();
        }
      }
      if (text == null)
        text = "";
      // The text is escaped before being spliced into the sendText JavaScript call.
      String txt = STLinksApplet.escape(text);
      execute("sendText(" + txt + ");");
    }

    public void    execute(final String script)
    {
        try {
        js.eval(script);
        } catch(Exception e) {
            debug("*** executing: exception: " + e.getMessage());
        }
    }

    public void    debug  (final String txt)
    {
        Debug.println("*** " + this.getParameter("partnerName") + ": " + txt);
    }

}
