package com.pelrara.sametime.resourceloader;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.LoaderHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Vector;

class TocFile {

    /**
     * Used when no index path is given; the path is resolved under the base path and namespace.
     */
    public static final String DEFAULT_INDEX_PATH = "properties/properties.txt";

    public static TocFile getTocFile(String basePath, String namespace, String indexPath)
            throws IOException, MalformedURLException {
        // Only null falls back to the default path; an empty string is used as given.
        indexPath = indexPath == null ? DEFAULT_INDEX_PATH : indexPath;

        InputStream is = LoaderHelpers.getResourceAsStream(basePath, namespace, indexPath);
        // If no stream comes back, the reader built below fails with a NullPointerException.
        Debug.assert_(is != null);
        // Decodes the index with the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        Vector lines = new Vector();
        String line = null;
        // Each line is one resource name, matched exactly, spaces included, by contains().
        while ((line = reader.readLine()) != null) {
            lines.addElement(line);
        }
        is.close();

        return new TocFile(lines);
    }

    /**
     * A name must match a whole index line exactly, including case.
     */
    public boolean contains(String file) {
        // Example: "a.txt" matches neither a line "a.txt " nor a line "A.txt".
        return lines.contains(file);
    }

    private TocFile(Vector lines) {
        this.lines = lines;
    }

    Vector lines;
}
