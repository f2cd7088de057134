/*
 * Name and version helpers: derived file names for the pre-upgrade copy and the backup, plus
 * packing of a release and minor number into one integer.
 */
package com.database

object DatabaseUtil {

    fun GetOldDbName(baseName: String): String {
        // Inserts _old before the last dot, so x.db gives x_old.db; a name without a dot gets the
        // suffix at the end.
        val index = baseName.lastIndexOf(".")
        if (index == -1) {
            return baseName + "_old"
        }

        val name = baseName.substring(0, index)
        val exp = baseName.substring(index)
        return name + "_old" + exp
    }

    fun GetBackupDbName(baseName: String): String {
        return baseName + ".bk"
    }

    /**
     * Splits a packed version: 30012 gives [3, 12]. minor must stay below 10000 for CatDbVersion
     * to round-trip.
     */
    fun GetDbVersion(version: Int): IntArray {
        return intArrayOf(version / 10000, version % 10000)
    }

    /**
     * Release 2 and minor 5 give 20005.
     */
    fun CatDbVersion(release: Int, minor: Int): Int {
        return release * 10000 + minor
    }
}
