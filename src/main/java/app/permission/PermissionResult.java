/*
 * An immutable value describing the outcome for one permission: its name, whether it was granted,
 * and the flag that PermissionFragment fills from shouldShowRequestPermissionRationale for
 * denials. equals and hashCode cover all three fields.
 */
package app.permission;

public class PermissionResult {

    /**
     * Manifest.{@link android.Manifest.permission}常量
     * Indicate name of the permission.
     */
    public final String name;

    /**
     * Indicates whether the permission is granted.
     */
    public final boolean granted;

    /**
     * False for every granted result from PermissionFragment and for every result built with the
     * two-argument constructor.
     */
    public final boolean shouldShowRationale;

    public PermissionResult(String name, boolean granted) {
        this(name, granted, false);
    }

    public PermissionResult(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PermissionResult.class != o.getClass()) {
            return false;
        }

        PermissionResult that = (PermissionResult) o;

        if (granted != that.granted) {
            return false;
        }
        if (shouldShowRationale != that.shouldShowRationale) {
            return false;
        }
        // name is dereferenced without a null check, so both equals and hashCode need a non-null
        // name.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal results always produce the
        // same hash.
        int result = name.hashCode();
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (shouldShowRationale ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Permission{" + "name='" + name + '\''
                + ", granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRationale
                + '}';
    }
}
