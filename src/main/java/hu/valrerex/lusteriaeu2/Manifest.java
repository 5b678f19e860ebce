/*
 * Holds a custom permission name as a compile-time string constant.
 */
package hu.valrerex.lusteriaeu2;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="hu.valrerex.lusteriaeu.permission.MAPS_RECEIVE";
    }
}
