/*
 * Reads a file's Unix mode, owner, group, size and modification time through java.nio's "unix"
 * attribute view into a StatStruct, whose toString prints the mode in octal.
 */
package com.renvivo.android.apps.authenticator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

/**
 * File system helpers for diagnostics.
 */
public class FileUtilities {

    /**
     * What stat(2) tells of a file.
     */
    public static class StatStruct {
        public int mode;
        public int uid;
        public int gid;
        public long size;
        public long mtime;

        @Override
        public String toString() {
            return String.format("StatStruct{ mode: %o, uid: %d, gid: %d, size: %d, mtime: %d }",
                    mode, uid, gid, size, mtime);
        }
    }

    /**
     * @throws IOException when the path is missing or cannot be read
     */
    public static StatStruct getStat(String path) throws IOException {
        // One call reads all five attributes; the casts follow the types the unix view gives:
        // Integer for mode, uid and gid, and Long for size.
        Map<String, Object> attributes =
                Files.readAttributes(Paths.get(path), "unix:mode,uid,gid,size,lastModifiedTime");
        StatStruct stat = new StatStruct();
        stat.mode = (Integer) attributes.get("mode");
        stat.uid = (Integer) attributes.get("uid");
        stat.gid = (Integer) attributes.get("gid");
        stat.size = (Long) attributes.get("size");
        // Milliseconds become whole seconds by integer division, so 1,700 ms becomes 1.
        stat.mtime = ((FileTime) attributes.get("lastModifiedTime")).toMillis() / 1000;
        return stat;
    }
}
