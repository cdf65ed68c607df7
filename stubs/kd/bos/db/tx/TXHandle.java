/* Stand-in for the host platform's class of the same name: one transaction scope, ended by close. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // The stand-in's statements commit at once: there is nothing to roll back.
    }

    @Override
    public void close() {
        TX.SCOPES.get().remove(this);
    }
}
