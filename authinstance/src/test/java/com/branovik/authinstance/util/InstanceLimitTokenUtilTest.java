/*
 * Tests InstanceLimitTokenUtil on its own, without Spring. A body from getRequestBody carries a
 * token that parseEntity reads back to the same callback and randomId. Two calls yield different
 * randomIds, and parseEntity throws on text that is not a token.
 */
package com.branovik.authinstance.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.branovik.base.vo.InstanceLimitValidVo;

import org.junit.jupiter.api.Test;

class InstanceLimitTokenUtilTest {

    @Test
    void requestTokenCarriesCallbackAndNewRandomId() throws Exception {
        InstanceLimitValidVo first = InstanceLimitTokenUtil.getRequestBody("http://host-a:8086");
        InstanceLimitValidVo second = InstanceLimitTokenUtil.getRequestBody("http://host-b:9090");
        InstanceLimitValidVo firstFromToken = InstanceLimitTokenUtil.parseEntity(first.getToken());
        InstanceLimitValidVo secondFromToken = InstanceLimitTokenUtil.parseEntity(second.getToken());
        assertEquals("http://host-a:8086", firstFromToken.getUrlCallback());
        assertEquals(first.getRandomId(), firstFromToken.getRandomId());
        assertEquals("http://host-b:9090", secondFromToken.getUrlCallback());
        assertEquals(second.getRandomId(), secondFromToken.getRandomId());
        // valid() compares a reply's randomId with the one inside its token, so each request needs
        // its own.
        assertNotEquals(first.getRandomId(), second.getRandomId());
    }

    @Test
    void parseEntityRejectsTextThatIsNoToken() {
        // valid() relies on this throw, which it turns into AUTH_TOKEN_ERROR.
        assertThrows(Exception.class, () -> InstanceLimitTokenUtil.parseEntity("bm90IGEgdG9rZW4="));
    }
}
