package tv.melsadex.sdk.adContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Static table that maps integer ids to live AdContent instances, so that code holding only an id
 * can find the instance.
 */
public class AdContentRegistry {

    private static final String LOG_TAG = "AdContentRegistry";

    /**
     * Concurrent map, so lookups and removals need no lock.
     */
    private static ConcurrentMap<Integer, AdContent> sAdContentMap = new ConcurrentHashMap<>();
    private static Integer sNextAdContentId = 0;

    protected AdContentRegistry() {}

    /**
     * Returns null for an id that was never added or was already removed. A null id throws.
     */
    static public AdContent getAdContent(Integer adcontentId) {
        return sAdContentMap.get(adcontentId);
    }
    
    /**
     * Ids count up from 0 and are never reused after removal. Matching uses ==, so an equal but
     * distinct instance gets a new id. Synchronized, so two threads never take the same id.
     */
    static public synchronized Integer addAdContent(AdContent adContent) {

        Integer adContentId = sNextAdContentId;
        MelsadexLog.d(LOG_TAG,
                "add adContent current size before add : " + Integer.toString(sAdContentMap.size()));

        // Reuse the existing id when this ad content is already registered
        synchronized (AdContentRegistry.class) {
            for (Map.Entry<Integer, AdContent> entry : sAdContentMap.entrySet()){
                if (entry.getValue() == adContent) {
                    MelsadexLog.v(LOG_TAG,
                            "already container this #" + Integer.toString(entry.getKey()));
                    return entry.getKey();
                }
            }
        }

        MelsadexLog.d(LOG_TAG, "add adContent id#" + Integer.toString(adContentId));
        sAdContentMap.put(adContentId, adContent);
        sNextAdContentId++;

        return adContentId;
    }

    /**
     * Removing an unknown id does nothing.
     */
    static public void removeAdContent(int id) {
        sAdContentMap.remove(id);
    }

    static public int getSize() {
        return sAdContentMap.size();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
