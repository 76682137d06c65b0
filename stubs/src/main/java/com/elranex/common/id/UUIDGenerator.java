// Stand-in for the host's id generator.
package com.elranex.common.id;

public class UUIDGenerator {
    public static String getUUIDAsString() {
        return java.util.UUID.randomUUID().toString();
    }
}
