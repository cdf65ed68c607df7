/* Stand-in for the host platform's class of the same name: tracks the transaction scopes that the thread has open. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static boolean inTX() {
        return !SCOPES.get().isEmpty();
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        SCOPES.get().push(handle);
        return handle;
    }
}
