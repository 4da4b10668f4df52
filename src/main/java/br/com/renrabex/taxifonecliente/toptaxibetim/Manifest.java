/*
 * Holds the app's own C2D_MESSAGE permission name as one compile-time string constant, nested
 * under a permission class.
 */
package br.com.renrabex.taxifonecliente.toptaxibetim;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.renrabex.taxifonecliente.toptaxibetim.permission.C2D_MESSAGE";
    }
}
