/*
 * Checks the SELECT and UPDATE texts that getDBSQLString writes into slots 4 and 5 of a mapping,
 * using the MySQL data source, so names holding a space come out in backticks.
 */
package com.elranex.component.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elranex.component.database.dataSource.mySqlDbObject;
import com.elranex.component.database.gui.DBColumn;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL texts that the editor stores for a mapping, as DBComp and AdvancedQuery read them. */
class DBCompDataSourceTest {
    /**
     * Each keys array is a key column name followed by one value per row; a String first value
     * gives a VARCHAR key, whose values are quoted in SQL, and anything else an INTEGER key.
     */
    static String[] sql(String name, boolean allRows, Object[]... keys) {
        LinkedHashMap<DBColumn, List<Object>> keyValues = new LinkedHashMap<>();
        for (Object[] k : keys) {
            keyValues.put(new DBColumn("t 1", (String) k[0], true, (short) (k[1] instanceof String ? Types.VARCHAR
                    : Types.INTEGER)), List.of(k).subList(1, k.length));
        }
        String[] entry = {name, "MapTo", "t 1", "", "", "", "", "", "", ""};
        // The columns x and "my col" are selected, and only the second needs quoting.
        new mySqlDbObject().getDBSQLString(entry, new String[] {"x", "my col"}, keyValues, allRows);
        return new String[] {entry[4], entry[5]};
    }

    @Test
    void oneStatementPerRowQuotedNamesAndTextKeys() {
        // A single key gives an IN list, and the quote in b'c is doubled.
        assertEquals(List.of("SELECT x, `my col` FROM `t 1` WHERE k IN ('a', 'b''c')",
                "UPDATE `t 1` SET x=?, `my col`=? WHERE (k='a');UPDATE `t 1` SET x=?, `my col`=? WHERE (k='b''c');"),
                List.of(sql("p", false, new Object[] {"k", "a", "b'c"})));
    }

    @Test
    void compositeKeysAllRowsAndDeleteInOneStatement() {
        // Two keys give (i=1 AND j=2) per row, joined by OR into one UPDATE for the $D mapping;
        // allRows drops the WHERE from the SELECT.
        assertEquals(List.of("SELECT x, `my col` FROM `t 1`",
                "UPDATE `t 1` SET x=?, `my col`=? WHERE (i=1 AND j=2) OR (i=3 AND j=4)"),
                List.of(sql("$D", true, new Object[] {"i", 1, 3}, new Object[] {"j", 2, 4})));
    }
}
