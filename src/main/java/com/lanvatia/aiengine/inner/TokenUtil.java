/*
 * Makes token ids: a random UUID's 32 hex digits without dashes.
 */
package com.lanvatia.aiengine.inner;

import java.util.UUID;

public class TokenUtil {
    public static String generateTokenId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
