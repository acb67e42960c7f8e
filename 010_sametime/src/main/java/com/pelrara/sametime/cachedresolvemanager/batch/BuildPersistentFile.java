/*
 * Builds a map of generated cache entries and serializes it into a new file whose name carries a
 * minute-resolution time stamp. The main method runs the steps in the order they must run:
 * construct with the entry count, fill the map, then flush it. If flushMapToFile runs before
 * fillMap, it writes an empty map. The file holds two serialized objects, a fixed header string
 * followed by the map, so a reader must read them in that order.
 */
package com.pelrara.sametime.cachedresolvemanager.batch;

import com.pelrara.sametime.cachedresolvemanager.resolve.types.CacheMapValue;
import com.pelrara.sametime.core.types.STId;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This class is used to build the cache entries file.
 */
public class BuildPersistentFile {

    private final String _filePrefix = "CachedResolve_";
    private final String _fileExt = ".txt";
    /**
     * With minute resolution, two runs in the same minute produce the same file name, and the
     * later run overwrites the earlier file.
     */
    private SimpleDateFormat _timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmm");

    private int _mapSize = 0;

    /**
     * Keyed by the generated external user id, with a CacheMapValue for each key.
     */
    private HashMap _map = null;

    public static void main(String[] args) {
        BuildPersistentFile builderFile = new BuildPersistentFile(15000);
        builderFile.fillMap();
        builderFile.flushMapToFile();
    }

    /**
     * Constructor
     * @param mapSize number of entries to generate
     */
    public BuildPersistentFile(int mapSize) {
        _mapSize = mapSize;
        // The initial capacity is sized to the number of entries that fillMap will add.
        _map = new HashMap(_mapSize);
    }

    /**
     * This method is used to create the cache file.
     * @return the time stamped cache file
     */
    private File createCacheFile() {
        StringBuffer fileName = new StringBuffer(_filePrefix);
        fileName.append(_timeStampFormat.format(new Date()));
        fileName.append(_fileExt);

        File resultFile = new File(fileName.toString());
        // An existing file is reused. The FileOutputStream in flushMapToFile truncates it anyway.
        if (!resultFile.exists()) {
            try {
                resultFile.createNewFile();
            } catch (IOException e) {
                // On failure, only the message is printed and the File is still returned, so
                // opening it for writing may fail later.
                System.out.println(e.getMessage());
            }
        }
        System.out.println("The cache file has been created " + resultFile.getAbsolutePath());

        return resultFile;
    }

    /**
     * this method is used to fill the map with generated cache entries.
     */
    public void fillMap() {
        String extUserTemplate = "userN@host.example";
        String internalUserTemplate = "uid=userN,cn=load,cn=users,DC=HOST,DC=EXAMPLE";

        for (int i = 0; i < _mapSize; i++) {
            String idStr = new Integer(i).toString();
            String userId = extUserTemplate.replaceFirst("N", idStr);
            _map.put(userId,
                     new CacheMapValue(new STId(internalUserTemplate.replaceFirst("N",
                                                                                  idStr), ""),
                                       new Long(System.currentTimeMillis()),userId));
        }

    }

    /**
     * method used to flush the map into a new cache file.
     */
    public void flushMapToFile() {
        ObjectOutputStream resolvedValuesStream = null;
        try {
            resolvedValuesStream =
                    new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(createCacheFile())));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null stream means opening the file failed, so nothing is written.
        if (resolvedValuesStream != null) {
            try {

                resolvedValuesStream.writeObject("CR_CT_8.5.1_001");
                resolvedValuesStream.writeObject(_map);
                // Closing flushes the buffered bytes to disk. If writeObject throws, this close is
                // skipped.
                resolvedValuesStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

}
