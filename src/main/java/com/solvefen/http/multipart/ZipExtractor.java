package com.solvefen.http.multipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip stream beneath one target directory.
 */
public class ZipExtractor {

    private File targetDir;
    
    public static void extract(File targetDir, InputStream zipFileStream) throws IOException {
        new ZipExtractor(targetDir).extractAll(zipFileStream);
    }
    
    private ZipExtractor(File targetDir) {
        this.targetDir = targetDir;
    }
    
    private void extractAll(InputStream zipFileStream) throws IOException {        
        ZipInputStream zis = new ZipInputStream(zipFileStream);
        try {
            ZipEntry ze = null;
            
         // while there are entries I process them
            while ((ze = zis.getNextEntry()) != null) {
                extractEntry(zis, ze);
            }
        } finally {
            // Closing the zip stream also closes the caller's input stream.
            zis.close();
        }        
    }
    
    private void extractEntry(ZipInputStream zis, ZipEntry ze) throws IOException {
     // get name of zip file entry
        String entryName = ze.getName();
        
     // create a new file with the name
        File newFile = new File(targetDir, entryName);

        // refuse entries that would be written outside the target directory
        String targetPath = targetDir.getCanonicalPath();
        String newPath = newFile.getCanonicalPath();
        // Comparing canonical paths rejects entries such as "../x" or symlinks that resolve
        // outside targetDir; the separator check stops "/a/bc" from passing as a child of "/a/b".
        if (!newPath.equals(targetPath) && !newPath.startsWith(targetPath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }

        // if the entry is a directory, make the directory
        if (ze.isDirectory()) {
            // Creates any missing parent directories too.
            if (!newFile.isDirectory() && !newFile.mkdirs()) {
                throw new IOException("Unable to create directory: " + entryName);
            }
        } else {
            // an archive need not list a file's folders as entries of their own
            newFile.getParentFile().mkdirs();
         // create a file output stream
            FileOutputStream fos = new FileOutputStream(newFile);
            
            // create a buffer to improve copy performance
            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = zis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } finally {
             // close file output stream
                fos.close();
            }
        }
    }
}
