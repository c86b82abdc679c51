// Stand-in for the maker's base library, which can't be had here.
package com.branovik.base.util;

import java.util.UUID;

public class UniqueIdUtil {

    public static String getSuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
