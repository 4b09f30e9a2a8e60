/*
 * Restricts a file to its owner. On a POSIX file system it sets mode rw-------; otherwise, on an
 * ACL file system, it replaces the ACL with a single entry granting the owner every permission. If
 * neither attribute view exists, the file is left unchanged without an error.
 */
package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;

/** Permisos de archivos con credenciales. */
public final class FilePermissions {

    private FilePermissions() {}

    /** Deja el archivo legible y escribible solo por su dueño (POSIX 600 o ACL del dueño en Windows). */
    public static void restrictToOwner(Path file) throws IOException {
        PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        // POSIX is checked first, so where both views are available only the mode bits are
        // changed.
        if (posix != null) {
            posix.setPermissions(PosixFilePermissions.fromString("rw-------"));
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (acl != null) {
            AclEntry owner = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(acl.getOwner())
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            // Replacing the whole list removes inherited entries and entries for every other
            // principal, leaving the owner as the sole grantee.
            acl.setAcl(List.of(owner));
        }
    }
}
