/*
 * Replaces file operations made by the com.leanplum SDK with versions that log the call and first
 * ask FilesBridge whether file access is enabled for that SDK. When it is not, queries return
 * neutral values such as false, an empty name or zero length, and the stream constructors throw
 * FileNotFoundException, so callers see a missing file. The PrintWriter constructors only log and
 * wrap. The output stream and the string-path input stream are also handed to
 * CreativeInfoManager.a with the SDK name and path.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class LeanplumFilesBridge {
    public static boolean fileExists(File instance) {
        // The log text builds a JVM-style method descriptor from this class's name, with dots
        // turned into slashes.
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileExists(Ljava/io/File;)Z");

        if (FilesBridge.isFilesEnabled("com.leanplum"))
            return instance.exists();
        else
            return false;
    }

    public static String fileGetName(File instance) {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileGetName(Ljava/io/File;)Ljava/lang/String;");

        // When access is disabled, an empty but non-null name lets callers still call String
        // methods on the result.
        if (FilesBridge.isFilesEnabled("com.leanplum"))
            return instance.getName();
        else
            return new String();
    }

    public static long fileLength(File instance) {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileLength(Ljava/io/File;)J");

        if (FilesBridge.isFilesEnabled("com.leanplum"))
            return instance.length();
        else
            return 0;
    }

    public static boolean fileMkdir(File instance) {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileMkdir(Ljava/io/File;)Z");

        if (FilesBridge.isFilesEnabled("com.leanplum"))
            return instance.mkdir();
        else
            return false;
    }

    /**
     * Both PrintWriter overloads skip the files check and just wrap what they are given.
     */
    public static PrintWriter printWriterCtor(OutputStream out) {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->printWriterCtor(Ljava/io/OutputStream;)Ljava/io/PrintWriter;");

        return new PrintWriter(out);
    }

    public static PrintWriter printWriterCtor(Writer writer) {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");

        return new PrintWriter(writer);
    }

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");

        // Throwing the constructor's own declared exception lets a caller's existing handling for
        // a missing file apply.
        if (!FilesBridge.isFilesEnabled("com.leanplum"))
            throw new FileNotFoundException();

        FileOutputStream fileOutputStream = new FileOutputStream(file);

        // The caller gets whatever CreativeInfoManager.a returns, which need not be
        // fileOutputStream itself.
        return CreativeInfoManager.a("com.leanplum", file.getPath(), fileOutputStream);
    }

    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");

        if (!FilesBridge.isFilesEnabled("com.leanplum"))
            throw new FileNotFoundException();

        // Unlike the String overload, this one does not pass the stream to CreativeInfoManager.
        return new FileInputStream(file);
    }

    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("LeanplumFiles|SafeDK: Partial-Files> L" + LeanplumFilesBridge.class.getName().replace('.', '/') + ";->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");

        if (!FilesBridge.isFilesEnabled("com.leanplum"))
            throw new FileNotFoundException();

        FileInputStream fileInputStream = new FileInputStream(path);

        // The return value of this call is ignored; the stream created above is returned as is.
        CreativeInfoManager.a("com.leanplum", fileInputStream, path);

        return fileInputStream;
    }
}
