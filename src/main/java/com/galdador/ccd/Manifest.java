/*
 * Holds the permission name string used for data synchronization as a constant.
 */
package com.galdador.ccd;

public final class Manifest {
    
    public static final class permission {
        public static final String DATA_SYNCHRONIZATION = "com.galdador.aop.permission.DATA_SYNCHRONIZATION";
    }

}
