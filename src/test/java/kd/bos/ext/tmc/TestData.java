package kd.bos.ext.tmc;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.MainEntityType;

/**
 * Ids and bill types of the tests' records.
 */
public final class TestData {

    /**
     * The first id is 1001. AtomicLong gives distinct ids even to tests run in parallel.
     */
    private static final AtomicLong IDS = new AtomicLong(1000);

    private TestData() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /**
     * A bill type of its own for each test, so that the tests share no rules, lists or tables.
     */
    public static MainEntityType billType(String prefix) {
        // For example, billType("fpm_bill") gives the name "fpm_bill1001" and the table
        // "t_fpm_bill1001".
        String name = prefix + nextId();
        return new MainEntityType(name, "t_" + name, "test", "org");
    }
}
