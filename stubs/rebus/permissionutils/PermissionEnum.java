/*
 * Stand-in for the permission-utils library's PermissionEnum (no registry serves it): each
 * constant names its Android permission.
 */
package rebus.permissionutils;

public enum PermissionEnum {
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE");

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }
}
