/*
 * Holds the app's permission names as string constants inside the nested permission class.
 */
package com.lorsalor.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorsalor.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.lorsalor.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
