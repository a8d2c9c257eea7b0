package tv.melsadex.sdk.adContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tv.melsadex.logger.ConsoleLog;

/**
 * Static map from integer ids to ad contents. Ids come from an increasing counter and are not
 * reused after unregister.
 */
public class AdContentRegistry {

    // Registry map
    private static ConcurrentMap<Integer, AdContent> contents = new ConcurrentHashMap<Integer, AdContent>();

    // Identifiers values
    private static Integer nextId = 0;

    // Prevent multi instances of this class
    protected AdContentRegistry() {
    }

    /**
     * Return the ad content registered under the given id
     *
     * @param adContentId inner id of the referred ad content
     * @return the AdContent object or null
     */
    public static AdContent getAdContent(Integer adContentId) {
        return AdContentRegistry.contents.get(adContentId);
    }

    /**
     * Register an AdContent to the registry
     *
     * @param adContent the ad content to register
     * @return the internal id of the ad content
     */
    public static synchronized Integer register(AdContent adContent) {
        // The candidate id is read first but only consumed when the content is new.
        Integer myId = AdContentRegistry.nextId;
        StringBuilder buff = new StringBuilder();
        buff.append("Add adContent").append(" registry size #").append(Integer.toString(AdContentRegistry.contents.size())).append("  contain :");

        for (Map.Entry<Integer, AdContent> e : contents.entrySet()) {
            buff.append(" #").append(e.getKey());
        }
        ConsoleLog.d("AdContentRegistry", buff.toString());
        synchronized (AdContentRegistry.class) {

            for (Map.Entry<Integer, AdContent> e : contents.entrySet()) {
                // Uses identity comparison. The same instance gets its existing id back, while a
                // different but equal instance gets a new id.
                if (e.getValue() == adContent) {
                    ConsoleLog.v("AdContentRegistry", "already container this #" + Integer.toString(e.getKey()));
                    return e.getKey();
                }
            }
        }

        ConsoleLog.d("AdContentRegistry", "add adContent #" + Integer.toString(myId));
        AdContentRegistry.contents.put(myId, adContent);
        AdContentRegistry.nextId++;
        return myId;
    }

    public static void unregister(int adContentId) {
        // An unknown id is ignored.
        AdContentRegistry.contents.remove(adContentId);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Prevents copies of the registry object.
        throw new CloneNotSupportedException();
    }
}
