/* Stand-in for the host platform's class of the same name: records each registered service call, by "cloud/app/service", for the host's part to read. */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;

public class ECGlobalSession {

    private static final Map<String, List<CommonParam>> REGISTERED = new ConcurrentHashMap<>();

    public static void begin(String businessType, DBRoute route, boolean async) {
        // The stand-in runs no coordinator: a registered call is only recorded.
    }

    public static void setAsync(boolean async) {
        // See begin.
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        getRegistered(cloudId + "/" + appId + "/" + serviceName).add(param);
    }

    /**
     * The stand-in's entry for the host's part: the calls registered under "cloud/app/service".
     */
    public static List<CommonParam> getRegistered(String service) {
        return REGISTERED.computeIfAbsent(service, k -> new ArrayList<>());
    }
}
