/*
 * Defines the C2D_MESSAGE permission name as a constant for this package.
 */
package com.zenvefen.billing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.Sytatec.FaithRush.permission.C2D_MESSAGE";
    }
}
