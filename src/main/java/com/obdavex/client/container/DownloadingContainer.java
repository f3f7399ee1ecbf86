/*
 * Tracks which ids are downloading in one static set shared by the whole process.
 */
package com.obdavex.client.container;

import java.util.HashSet;
import java.util.Set;

public class DownloadingContainer {
    static Set<String> downloadingIdSet = new HashSet<>();

    public static void markDownloading(String id){
        downloadingIdSet.add(id);
    }

    public static boolean isDownloading(String id){
        return downloadingIdSet.contains(id);
    }

    /**
     * One call clears the id even if it was marked twice, since the set keeps no count.
     */
    public static void markFinish(String id){
        downloadingIdSet.remove(id);
    }
}
