/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a nested string constant.
 */
package pt.tmn.android.mprosurf;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "pt.tmn.android.mprosurf.permission.C2D_MESSAGE";
    }
}
