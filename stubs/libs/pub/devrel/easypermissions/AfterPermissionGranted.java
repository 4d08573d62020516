// Stand-in for the AfterPermissionGranted annotation of the EasyPermissions library
// (pub.devrel:easypermissions), which no registry here serves.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a permission receiver that EasyPermissions calls once every permission asked
 * with this request code is granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
