/*
 * Static string helpers for file paths: the parent directory by a separator, a blank test and an
 * image-suffix test.
 */
package com.lz.beauty;

import java.io.File;

public class PathUtils {

    public static String getParentPath(String fileName, String split) {
        String parent;
        try {
            // Cuts at the last split, so "a/b/c.jpg" with "/" gives "a/b"; when split is absent,
            // lastIndexOf gives -1, substring throws, and File.getParent is used instead.
            parent = fileName.substring(0, fileName.lastIndexOf(split));
        } catch (Exception e) {
            parent = new File(fileName).getParent();
        }

        return parent;
    }

    public static boolean isBlank(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isImageFile(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.trim().length() != 0) {
            int index = fileName.lastIndexOf(".");
            // index > 0 rejects names whose only dot comes first, such as ".png"; the suffix check
            // ignores case, so "IMG.JPG" passes.
            if (index > 0) {
                String suffix = fileName.substring(index);
                if (suffix != null && suffix.length() > 0) {
                    if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")
                            || suffix.equalsIgnoreCase(".png")) {
                        result = true;
                    }
                }
            }

        }
        return result;
    }
}
