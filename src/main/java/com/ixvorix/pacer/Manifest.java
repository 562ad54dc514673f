/*
 * Exposes the app's custom maps-receive permission name as a compile-time string constant.
 */
package com.ixvorix.pacer;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ixvorix.pacer.MAPS_RECEIVE";
    }
}
