/*
 * Holds only a nested callback interface that reports a request as succeeded or failed.
 */
package tv.melsadex.sdk.adServer;

public class AdServerClientRequestTask {

    public interface ClientRequestTask {

        void onSuccess();

        void onFail();

    }

}
