package com.talvelio.common.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.exception.ELog.Log

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * carry any Input/Output or general Operation on File and FileSystem
 */
object FileManager {

    private val DIR_SEPORATOR = Pattern.compile("/")
    private var firstCall = true

    /**
     * Returns the file System Location of Sdcard or External Device Mount
     * @param context a contxet that will be used for getting list of devices that are mounted
     * @param subPath the path in external or sdcard or writable location which will combined with
     *                root path to create a new path. pass null if it not needed
     * @return the external storage address
     */
    fun getDeviceExternalFilesDir(context: Context, subPath: String?): File {
        // Only the first entry of getStorageDirectories is used; that list is never empty, because
        // the method falls back to the app's external files dir.
        return if (subPath == null) File(getStorageDirectories(context)[0]) else File(getStorageDirectories(context)[0], subPath)
    }

    /**
     * Returns the address of all the writable devices that is mounted for writing Uses Support library
     * so tries to cope with running on older devices
     * @param context a contxet that will be used for getting list of devices that are mounted
     * @return the String array containing the address of writable external storages
     */
    fun getStorageDirectories(context: Context): Array<String> {
        // Final set of paths
        val rv = ArrayList<String>()
        // Primary physical SD-CARD (not emulated)
        val rawExternalStorage: String?
        // All Secondary SD-CARDs (all exclude primary) separated by the path separator
        var rawSecondaryStoragesStr: String?
        // Primary emulated SD-CARD
        val rawEmulatedStorageTarget: String?
        val files = ContextCompat.getExternalFilesDirs(context, null)
        // More than one entry means secondary volumes exist; null entries stand for volumes that
        // are not mounted right now and are skipped.
        if (files.size > 1) {
            // Device has physical external storage; use plain paths.
            for (file in files) {
                if (file != null)
                    rv.add(file.absolutePath)
            }
        } else if (files[0] != null) {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            val path = files[0].absolutePath
            // Find the portion of the external storage path which is common
            // under all volumes to build a relative path
            val androidIndex = path.indexOf("Android")
            // If the path has no "Android" segment, indexOf gives -1 and substring throws, so this
            // branch expects the usual app-specific layout.
            val relativePath = path.substring(androidIndex)
            // Build expected paths for all volumes
            rawExternalStorage = System.getenv("EXTERNAL_STORAGE")
            rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")

            val isNullOrEmpty = TextUtils.isEmpty(rawEmulatedStorageTarget)

            if (isNullOrEmpty) {
                // No EMULATED_STORAGE_TARGET, make a calculated guess
                rv.add(if (TextUtils.isEmpty(rawExternalStorage)) {
                    File.separator + "storage" + File.separator +
                            "sdcard0" + File.separator + relativePath
                } else {
                    // Technically, although we are only interested in virtual volume for this target
                    // device, EXTERNAL_STORAGE should still have all storages including emulated in the first place.
                    File(rawExternalStorage, relativePath).absolutePath
                }
                )
            } else {

                // This looks like a device with modern |Environment| options and support.
                // Examine the storages and obtain the real mount points names for the emulated storages
                // then we will add our paths relative to this names.
                var rawStorageId = ""
                // The last path segment of the external storage directory is kept only when it is
                // numeric, e.g. "/storage/emulated/0" gives "0", which is put between the emulated
                // target and the relative path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val storageId = Environment.getExternalStorageDirectory().absolutePath
                    // ExternalStorageDirectory has been obtained using a safe system API
                    // that does not depend on hardcoded paths and path analysing
                    val end = DIR_SEPORATOR.split(storageId)
                    rawStorageId = end[end.size - 1]
                    try {
                        Integer.valueOf(rawStorageId)
                    } catch (e: NumberFormatException) {
                        rawStorageId = ""
                    }

                }
                // Build up the emulated paths based on the mount points identified

                if (TextUtils.isEmpty(rawStorageId)) {
                    rv.add(File(rawEmulatedStorageTarget, relativePath).absolutePath)
                } else {
                    val fullDirectoryPath =
                            rawEmulatedStorageTarget + File.separator + rawStorageId + File.separator + relativePath
                    rv.add(fullDirectoryPath)
                }

            }

            // Reads all the secondary storage paths

            rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE")


            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                // All Secondary SD-CARDs split into array
                val rawSecondaryStorages = rawSecondaryStoragesStr!!.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }

                val selectedStorages = rawSecondaryStorages.toTypedArray()
                // Add all components into rv
                for (pathString in selectedStorages) {
                    rv.add(File(pathString, relativePath).absolutePath)

                }
            } else {
                // No SECONDARY_STORAGE, try to use other documented secondaryStorage paths.
                rawSecondaryStoragesStr = System.getenv("EXTERNAL_SDCARD_STORAGE")
                if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                    rv.add(File(rawSecondaryStoragesStr, relativePath).absolutePath)
                }
            }
        }
        // An empty list is filled with the app's own external files dir, or its internal one while
        // no volume is mounted, so index 0 always exists before the checks below.
        if (rv.size == 0) {
            val fallBack = (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath
            rv.add(fallBack)
            Log("Empty directory list adding $fallBack")
        }
        // A list iterator is used so that entries can be replaced or removed while walking the
        // list; index 0 gets a repair attempt, and other entries that can't be created are left in
        // the list.
        val iterator = rv.listIterator()
        while (iterator.hasNext()) {
            val index = iterator.nextIndex()
            val path = iterator.next()
            val file = File(path)
            // try to created the directory
            if (!(file.exists() && file.isDirectory) && !file.mkdirs()) {
                // Logging happens only on the first call of the process, so repeated lookups don't
                // flood the log with the same failure.
                if (firstCall) {
                    Log("dir creation fail $path")
                }
                // if fails fix the first(offically external) external based address get the android portion and check
                if (index == 0) {
                    if (firstCall) {
                        Log("trying to fix external address")
                    }
                    val external = System.getenv("EXTERNAL_STORAGE")
                    val fixed = if (TextUtils.isEmpty(external)) {
                        if (firstCall) {
                            Log("no enviroment variable")
                        }
                        false
                    } else {
                        if (firstCall) {
                            Log("env variable is $external")
                        }
                        val externalFile = File(external)
                        if (!externalFile.exists()) {
                            if (firstCall) {
                                Log("env variable file is not found")
                            }
                            false
                        } else {
                            // The part of the app's files path from "android" onward, found
                            // without regard to case, is re-rooted under EXTERNAL_STORAGE, e.g.
                            // "/x/Android/data/pkg/files" becomes
                            // "$EXTERNAL_STORAGE/Android/data/pkg/files".
                            val externalPath = context.getExternalFilesDir(null)!!.absolutePath
                            val lowerExternalPath = externalPath.lowercase()
                            if (lowerExternalPath.contains("android")) {
                                val portion = externalPath.substring(lowerExternalPath.indexOf("android"), externalPath.length)
                                val newPath = File(externalFile, portion)
                                if (newPath.exists()) {
                                    if (firstCall) {
                                        Log("app path currently available use this as fix " + newPath.absolutePath)
                                    }
                                    iterator.set(newPath.absolutePath)
                                    true
                                } else if (!newPath.mkdirs()) {
                                    if (firstCall) {
                                        Log("app path cannot be created by " + newPath.absolutePath)
                                    }
                                    false
                                } else {
                                    if (firstCall) {
                                        Log("app path successfully created use this as fix " + newPath.absolutePath)
                                    }
                                    iterator.set(newPath.absolutePath)
                                    true
                                }
                            } else {
                                if (firstCall) {
                                    Log("external directory does not contain android $externalPath")
                                }
                                false
                            }
                        }

                    }
                    if (fixed) {
                        if (firstCall) {
                            Log("external address fixed")
                        }
                    } else {
                        if (firstCall) {
                            Log("external address fixing failed and will be removed")
                        }
                        // The primary entry is dropped when it can't be fixed, which can empty the
                        // list again.
                        iterator.remove()

                    }
                }
            }
        }
        // A second fallback covers the case where the only entry was removed above.
        if (rv.size == 0) {
            val fallBack = context.getExternalFilesDir(null)!!.absolutePath
            rv.add(fallBack)
            Log("Empty directory after healing " + rv[0])
        }
        firstCall = false
        return rv.toTypedArray()
    }

    /**
     * copy/replace a file to another address
     */
    @Throws(IOException::class)
    fun CopyFile(input: File, out: File) {
        // A missing source is skipped without error; an existing target is overwritten.
        if (!input.exists())
            return
        input.copyTo(out, true)
    }

    /**
     * zip some files to an Zip file
     * @param files array of files that must be zipped
     * @param zipPath the new Zip file address
     */
    @Throws(IOException::class)
    fun Zip(files: Array<String>, zipPath: String) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipPath))).use { out ->
            for (file in files) {
                // Only the base name is stored, so two inputs with the same file name in different
                // folders produce duplicate entry names and the put fails.
                out.putNextEntry(ZipEntry(File(file).name)) // get a ZipEntry for saved file
                FileInputStream(file).use {  it.copyTo(out) } // input is File
            }
        }
    }

    /**
     * Each entry is written to targetLocation/entry.name after canonical paths are compared, so
     * names like "../x" that point outside the target throw instead of writing there.
     */
    @Throws(IOException::class)
    fun Unzip(zipFile: String, targetLocation: String) {
        ZipFile(zipFile).use {
            /* Get the list of entries in the zip file */
            val entries = it.entries().asSequence()
            val basePath = File(targetLocation, "").canonicalPath
            for (entry in entries) {
                val outFile = File(targetLocation, entry.name)
                val outPath = outFile.canonicalPath
                // A separator is added to the base before the prefix check, so "/out" does not
                // accept "/outside/file".
                if (outPath != basePath && !outPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator))
                    throw IOException("Zip entry outside of target location: " + entry.name)
                // Parent folders are created; a directory entry only makes its folder.
                outFile.parentFile?.mkdirs()
                if (entry.isDirectory) { outFile.mkdirs(); continue }
                it.getInputStream(entry).use {
                    inStream ->
                    FileOutputStream(outFile).use {
                        inStream.copyTo(it)
                    }
                }
            }

        }
    }

    /**
     * Calculates the MD5 message-digest of the given byteArray
     * @param bytes byteArray that needed to be calculated
     * @return the MD5 hash String
     */
    fun calculateMD5(bytes: ByteArray):String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(bytes)
        val messageDigest = digest.digest()
        val number = BigInteger(1, messageDigest)
        val md5 = number.toString(16)
        // BigInteger drops leading zero bytes, so the hex text is padded back to 32 characters,
        // e.g. "abc" becomes 29 zeros followed by "abc".
        return String.format(Locale.ENGLISH,"%32s", md5).replace(' ', '0')
    }
    /**
     * Calculates the MD5 message-digest of the given File
     * @param updateFile File that needed to be calculated
     * @return the MD5 hash String
     */
    fun calculateMD5(updateFile: File): String {
        // The whole file is read into memory before hashing.
        val byteArray= updateFile.inputStream().use { it.readBytes() }
        return calculateMD5(byteArray)
    }

}
