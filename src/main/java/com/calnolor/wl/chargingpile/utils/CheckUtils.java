/*
 * Reports whether a value counts as empty: null, a zero-length or literal "null" string, an empty
 * list, or an array whose elements are all empty.
 */
package com.calnolor.wl.chargingpile.utils;

import java.util.List;

public class CheckUtils {

    /**
     * 判断对象是否为空
     */
    public static boolean isEmpty(Object obj) {

        if (obj instanceof String) {
            return obj == null || obj.toString().length() == 0 || "null".equals(obj.toString());
        } else if (obj instanceof Object[]) {
            Object[] object = (Object[]) obj;

            // Recurses into each element, so nested arrays are checked too; a zero-length array
            // counts as empty.
            for (int i = 0; i < object.length; i++) {
                if (!isEmpty(object[i])) {
                    return false;
                }
            }

            return true;
        } else if (obj instanceof List) {
            return obj == null || ((List) obj).isEmpty();
        } else {
            return obj == null;
        }

    }
}
