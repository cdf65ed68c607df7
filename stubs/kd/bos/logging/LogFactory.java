/* Stand-in for the host platform's class of the same name: hands the messages on to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (logger.isLoggable(level)) {
                    StringBuilder sb = new StringBuilder(message);
                    for (Object arg : args) {
                        int idx = sb.indexOf("{}");
                        if (idx < 0) {
                            break;
                        }
                        sb.replace(idx, idx + 2, String.valueOf(arg));
                    }
                    logger.log(level, sb.toString());
                }
            }
        };
    }
}
