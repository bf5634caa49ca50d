/*
 * Extracts a zip archive into a directory, streaming each file entry to disk and skipping entries
 * whose canonical path falls outside that directory. unzipFile creates the target directory and
 * opens the file. extractZip does the extraction and closes the stream.
 */
package com.velvitra.sticker.transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip压缩帮助类.
 * - 解压Zip
 */
public class ZipUtils {

    /**
     * 解压Zip文件
     * @param sourceFile Zip文件
     * @param targetPath 解压地址
     * @throws IOException IO异常
     */
    public static void unzipFile(final String sourceFile, final String targetPath) throws IOException {
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // extractZip closes the stream, also when extraction throws.
        extractZip(new FileInputStream(sourceFile), targetPath);
    }

    /**
     * 解压Zip
     * @param in Zip
     * @param targetPath 解压地址
     * @throws IOException IO异常
     */
    public static void extractZip(final InputStream in, final String targetPath) throws IOException {
        ZipInputStream inZip = new ZipInputStream(in);
        try {
            ZipEntry zipEntry = inZip.getNextEntry();
            FileOutputStream fos;
            byte[] buffer = new byte[1024 * 1024];
            // The trailing separator stops a sibling such as /out2 from passing as inside /out,
            // and also rejects an entry that resolves to the root itself. For example, with target
            // /out, an entry ../x resolves to /x and is skipped.
            String targetRoot = new File(targetPath).getCanonicalPath() + File.separator;

            while (zipEntry != null) {
                File entryFile = new File(targetPath + File.separator + zipEntry.getName());
                // 跳过路径位于解压目录之外的条目
                if (entryFile.getCanonicalPath().startsWith(targetRoot)) {
                    if (!zipEntry.isDirectory()) {
                        // Archives often hold no entries for their folders.
                        entryFile.getParentFile().mkdirs();
                        entryFile.createNewFile();

                        fos = new FileOutputStream(entryFile);
                        try {
                            int len;
                            // read returns -1 at the end of the current entry, which ends the copy
                            // for that file only.
                            while ((len = inZip.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    } else {
                        entryFile.mkdir();
                    }
                }

                zipEntry = inZip.getNextEntry();
            }
        } finally {
            inZip.close();
        }
    }

}
