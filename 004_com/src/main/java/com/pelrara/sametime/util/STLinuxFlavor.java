/*
 * Reports Linux from a flag held in StaticProps, and detects Red Hat or SuSE by whether their
 * release file exists, printing each result to standard output.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.core.util.StaticProps;

import java.io.File;

/**
    The utility class to help determine the Linux version of the OS.
**/

public class STLinuxFlavor
{
    public static final String REDHAT_FILENAME = "/etc/redhat-release";
    public static final String SUSE_FILENAME   = "/etc/SuSE-release";

    public static boolean isLinuxOS()
    {
        return StaticProps.m_bLinuxOS;
    }

    public static boolean isRedHatOS()
    {
        // Only the file's existence is checked; its contents are not read.
        File f = new File(REDHAT_FILENAME);
        boolean exists = f.exists();
        System.out.println("STLinuxFlavor.isRedHatOS(): " + exists);
        return exists;
    }

    public static boolean isSuSEOS()
    {
        File f = new File(SUSE_FILENAME);
        boolean exists = f.exists();
        System.out.println("STLinuxFlavor.isSuSEOS(): " + exists);
        return exists;
    }
}
