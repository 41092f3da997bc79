/*
 * Looks up layout, id and string resources by name at runtime, using a package name and Resources
 * kept in static fields; setPkgName and setResources must both run before any lookup.
 */
package au.com.alvoto.videoInterviewPlugin;

import android.content.res.Resources;
import android.util.Log;

public class Res {
    private static final String TAG = Res.class.getSimpleName();
    
    private static String s_pkgName;
    private static Resources s_resources;
    
    public static void setPkgName(String pkgName) {
        s_pkgName = pkgName;
        Log.d(TAG, "Set pkgName: " + pkgName);
    }
    
    public static void setResources(Resources resources) {
        s_resources = resources;
        Log.d(TAG, "Set resources: " + resources.toString());
    }
    
    /**
     * getIdentifier returns 0 when the package has no resource of that name and type, so callers
     * get 0 rather than an exception.
     */
    public static int layout(String s) {
        return s_resources.getIdentifier(s, "layout", s_pkgName);
    }
    
    public static int id(String s) {
        return s_resources.getIdentifier(s, "id", s_pkgName);
    }
    
    public static int string(String s) {
        return s_resources.getIdentifier(s, "string", s_pkgName);
    }
}
