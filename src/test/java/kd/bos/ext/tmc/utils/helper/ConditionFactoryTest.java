/*
 * Tests ConditionFactory.isMatchCondition against one fixed bill (id 7, amount 100.5, empty
 * remark, a payee, and org 3 numbered O3). matches() wraps the given rows in a filterCondition
 * JSON and parses it into a CRCondition before asking the factory.
 */
package kd.bos.ext.tmc.utils.helper;

import static example.Records.record;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;

import org.junit.jupiter.api.Test;

class ConditionFactoryTest {

    private final DynamicObject bill = record("cf_bill", "id", 7L, "amount", new BigDecimal("100.5"), "remark", "",
            "payee", "ACME Trading", "org", record("bos_org", "id", 3L, "number", "O3"));

    private boolean matches(String rows) {
        CRCondition condition = SerializationUtils.fromJsonString("{\"filterCondition\":{\"filterRow\":[" + rows + "]}}", CRCondition.class);
        return new ConditionFactory().isMatchCondition(condition, bill);
    }

    private static String row(String field, String compare, String value) {
        return "{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compare + "\",\"value\":[" + value + "]}";
    }

    @Test
    void comparesFieldsAndJoinsRows() {
        // A condition with no rows matches every bill.
        assertTrue(matches(""));
        assertTrue(matches(row("org.number", "=", "\"O3\"")));
        // A reference field compared on its own matches on the primary key, here 3.
        assertTrue(matches(row("org", "=", "\"3\"")));
        assertFalse(matches(row("org.number", "!=", "\"O3\"")));
        // The comparison is numeric: "100.50" equals 100.5 despite the differing scale.
        assertTrue(matches(row("amount", ">=", "\"100.50\"")));
        assertFalse(matches(row("amount", "<", "\"99\"")));
        assertTrue(matches(row("payee", "contains", "\"ACME\"")));
        assertTrue(matches(row("org.number", "in", "\"O1\",\"O3\"")));
        assertTrue(matches(row("remark", "empty", "")));
        assertFalse(matches(row("payee", "empty", "")));
        // "and" binds first: false and true or true.
        String falseRow = row("amount", ">", "\"1000\"");
        // The "logic":"or" key is spliced in after the row's opening brace; the condition reads
        // (false and true) or true, which is true.
        assertTrue(matches(falseRow + "," + row("id", "=", "\"7\"") + ",{\"logic\":\"or\"," + row("payee", "contains", "\"Trad\"").substring(1)));
        // True and false gives false.
        assertFalse(matches(row("id", "=", "\"7\"") + "," + falseRow));
    }
}
