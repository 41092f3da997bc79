/*
 * Declares three custom permission names, each prefixed with the app package, as string constants
 * in a nested permission class.
 */
package au.com.valsara.alvoto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="au.com.valsara.alvoto.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="au.com.valsara.alvoto.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="au.com.valsara.alvoto.permission.UA_DATA";
    }
}
