/*
 * Looks through the WOMBAT_PATH environment variable for a folder holding mama.properties and logs
 * the result; nothing is thrown either way.
 */
package com.melnodor.sb.adapter.common.wombat;

import java.io.File;
import java.util.logging.Logger;

/**
 * Helpers shared by the MAMA adapters.
 */
public class MamaUtil {
    public static final String MAMA_PROPERTIES = "mama.properties";

    /**
     * Logs the folder of WOMBAT_PATH that holds mama.properties, or warns that none does.
     */
    public static void validateMamaPropertiesFile(Logger logger) {
        String wombatPath = System.getenv("WOMBAT_PATH");
        if (wombatPath != null) {
            // Split on the platform's path separator; the first folder with the file wins, and an
            // unset variable gives the warning with null.
            for (String folder : wombatPath.split(File.pathSeparator)) {
                File f = new File(folder, MAMA_PROPERTIES);
                if (f.isFile()) {
                    logger.info(String.format("Using %s", f.getAbsolutePath()));
                    return;
                }
            }
        }
        logger.warning(String.format("%s was not found in the folders of WOMBAT_PATH (%s)", MAMA_PROPERTIES, wombatPath));
    }
}
