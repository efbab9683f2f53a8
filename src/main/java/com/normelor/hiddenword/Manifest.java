/*
 * Exposes one custom permission name as a public compile-time string constant.
 */
package com.normelor.hiddenword;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.normelor.hiddenword.permission.C2D_MESSAGE";
    }
}
