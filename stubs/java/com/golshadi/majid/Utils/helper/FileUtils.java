// Stand-in for the download manager library's file helper (no registry here serves the library).
package com.golshadi.majid.Utils.helper;

import java.io.File;

public class FileUtils {
    public static String address(String folder, String name) {
        return new File(folder, name).getPath();
    }
}
