/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package ua.lorletor.kassir;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ua.lorletor.kassir.permission.C2D_MESSAGE";
    }
}
