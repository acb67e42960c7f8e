package com.pelrara.sametime.resourceloader;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.LoaderHelpers;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * The STBundle extends the
 * {@link java.util.PropertyResourceBundle} class to support fallbacks
 * @see ResourceLoaderService
 */
public class STBundle extends PropertyResourceBundle {

    /**
     * Format a key, substituting arguments, and split the result into lines
     * at every '\n' character.
     *
     * @param key the message that will be formatted.
     * @param args objects that will replace {0}, {1}, etc within the message.
     * @return the lines of the formatted string.
     * @exception MissingResourceException if the key is not found within the resource bundle being used.
     */
    public String[] formatStringArray(String key, Object[] args) throws MissingResourceException {
        // StringTokenizer drops empty tokens, so blank lines and leading or trailing newlines give
        // no entry; "a\n\nb" gives two lines.
        String msg = formatString(key, args);
        StringTokenizer st = new StringTokenizer(msg, "\n");
        String lines[] = new String[st.countTokens()];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = st.nextToken();
        }

        return lines;
    }

    /**
     * Return an array of strings assembled from a properties key.<br>
     * The value of the key is split into lines at every '\n' character.
     *
     * @param key the key name of the item stored in a properties file
     * @return the contents for this key as an array of strings
     * @exception MissingResourceException if the key is not found within
     * the resource bundle being used
     *
     * @see #getString(String)
     */
    public String[] formatStringArray(String key) throws MissingResourceException {
        String msg = getString(key);
        StringTokenizer st = new StringTokenizer(msg, "\n");
        String lines[] = new String[st.countTokens()];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = st.nextToken();
        }

        return lines;
    }

    /**
     * Create a new <code>Font</code> from the values of given property keys from the
     * properties file.
     * Example usage:<br>
     *
     * <code>
     * // To create a font named Arial size 12, given the following key/value pairs<br>
     * // from a properties file: menuFontName=Arial, menuFontStyle=Plain,
     * // menuFontSize=12  <br>
     * Font newFont = pb.getFont("menuFontName", "menuFontStyle", "menuFontSize");
     * </code>
     *
     * @param nameKey the Properties key for the Font name
     * @param styleKey the Properties key for the Font style; can be "Bold",
     *                "Italic", or "Plain"
     * @param sizeKey the Properties key for the Font size
     * @return the final Font configured according to the provided properties
     * @exception MissingResourceException if a key is not found within
     * the resource bundle being used.
     */
    public Font getFont(String nameKey, String styleKey, String sizeKey) throws MissingResourceException {
        String fontname = getString(nameKey);
        String fontstyle = getString(styleKey);
        // A size value that is not an integer throws NumberFormatException.
        int fontsize = getInt(sizeKey);
        Font font;

        // Styles are matched ignoring case; anything other than italic or bold, a misspelling
        // included, gives a plain font.
        if (fontstyle.equalsIgnoreCase("italic")) {
            font = new Font(fontname, Font.ITALIC, fontsize);
        } else if (fontstyle.equalsIgnoreCase("bold")) {
            font = new Font(fontname, Font.BOLD, fontsize);
        } else {
            font = new Font(fontname, Font.PLAIN, fontsize);
        }

        return font;
    }

    /**
     * Format the specified key string and use the string for substitution.<br>
     * The placeholder {0} in the message text is replaced by the parameter value.
     *
     * @param key the key to look up
     * @param arg0 the single string replacement value for {0}
     * @return the formatted string
     * @exception MissingResourceException if the key is not found within the
     *                                     resource bundle being used
     */
    public String formatString(String key, String arg0) throws MissingResourceException {
        String args[] = {arg0};
        return formatString(key, args);
    }

    /**
     * Format the specified key string and use the values for substitution.<br>
     * Placeholders in the form {0}, {1}, etc in the message text are replaced
     * with the corresponding parameter values, using the default locale.
     *
     * @param key the key to look up
     * @param args an array of substitution values in required order
     * @return the formatted string
     * @exception MissingResourceException if the key is not found within the resource bundle being used
     *
     */
    public String formatString(String key, Object args[]) throws MissingResourceException {

        String text = getString(key);
        // The locale is set before the pattern is applied, so number and date parts of the pattern
        // use the default locale.
        MessageFormat msgfmt = new MessageFormat("");
        msgfmt.setLocale(Locale.getDefault());
        msgfmt.applyPattern(text);
        return msgfmt.format(args);
    }

    /**
     * Return the value of the given key
     * interpreted as an integer
     *
     * @return the value for the given key, as an integer
     * @exception NumberFormatException if the value from the properties cannot
     * be parsed as an integer
     * @exception MissingResourceException if the key is not found within
     * the resource bundle being used
     */
    public int getInt(String key) throws MissingResourceException {
        return Integer.parseInt(getString(key));
    }

    /**
     * Load a bundle from the given location, namespace and file name.
     */
    public static STBundle getBundle(String basePath, String namespace, String fileName)
            throws IOException, MalformedURLException {
        InputStream is = LoaderHelpers.getResourceAsStream(basePath, namespace, fileName);
        // The stream is closed only after the bundle has read it; a read error skips the close.
        Debug.assert_(is != null);
        STBundle bundle = new STBundle(is);
        is.close();
        return bundle;
    }

    /** 
     * Set the bundle used for keys missing in this one
     */
    protected void setParent(STBundle fallback) {
        // Keys missing here are looked up in the fallback, as getBundle chains from specific to
        // general locales.
        super.setParent(fallback);
    }

    /**
     * Set the loader that loaded this bundle
     */
    protected void setLoader(ResourceLoaderComp loader) {
        this.loader = loader;
    }

    private ResourceLoaderComp loader;

    /**
     * Create a STBundle from a stream
     */
    public STBundle(InputStream in) throws IOException {
        super(in);
    }
}
