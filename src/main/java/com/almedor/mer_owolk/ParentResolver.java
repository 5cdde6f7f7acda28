package com.almedor.mer_owolk;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent to go up to.
 */
public class ParentResolver {
    /**
     * True when the activity's parent class list names a declared activity other than itself.
     * The style names the look of the Up arrow; "material" is the only one there is.
     */
    public boolean resolve(AndromoActivity activity, String style) {
        final String[] parents = activity.getParentClassNamesArray();
        if (parents == null) {
            return false;
        }
        for (String parent : parents) {
            if (parent.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity, parent), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: look further
            }
        }
        return false;
    }
}
