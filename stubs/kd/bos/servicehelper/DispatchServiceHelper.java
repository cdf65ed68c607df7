/* Stand-in for the host platform's class of the same name: calls a method of the service object that the host's part registered under that cloud, app and service name. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * The stand-in's entry for the host's part.
     */
    public static void registerService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + serviceName);
    }
}
