/* Stand-in for the host platform's interface of the same name: messages with {} placeholders. */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);
}
