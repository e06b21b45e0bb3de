/*
 * Keeps offline plans on disk by extracting each plan's zip, whether from downloaded bytes or a
 * file path, into its own folder under the archives directory. A plan counts as present only while
 * that folder's index.html exists. Both save paths go through unzipFile, then confirm the index
 * with getLoadedPlanPathToFile and remove the plan folder if it is missing. Path lookups go
 * through getOrCreateCacheDirectory, so even queries create missing directories.
 */
package com.lannelio.fplan.network.persistence

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores plans under cacheDir/lanneLioPlan/archives/<expoKey>_<version>/index.html. Downloaded zips
 * are staged in lanneLioPlan/temp while they are extracted.
 */
class OfflinePlanRepository(private val cacheDir: File) {
    /**
     * Serializes the two save operations and listing against each other: listing deletes plan
     * folders that lack index.html, and a folder being saved lacks it until extraction ends. Other
     * reads and deletes do not take this lock.
     */
    private val mutex = Mutex()

    companion object {
        private const val PLAN_NAME_SEPARATOR = "_"
        private const val EXECUTABLE_FILE_NAME = "index"
        private const val EXPO_FOLDER_NAME = "lanneLioPlan"
        private const val FILE_EXTENSION = "html"

        private enum class SubDirectory(val folder: String) {
            Archives("archives"),
            Temp("temp")
        }
    }

    /**
     * The zip bytes are written to a temp file named by planInfo.fileName before extraction. The
     * finally block removes that file on success and on failure, while the error itself still
     * reaches the caller.
     */
    internal suspend fun saveOfflinePlanData(offlinePlanData: OfflinePlanDataModel) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val lanneLioPlanInfo = offlinePlanData.planInfo
                val tempDir = getOrCreateCacheDirectory(SubDirectory.Temp.folder)
                val tempFile = File(tempDir, lanneLioPlanInfo.fileName)

                try {
                    tempFile.outputStream().use { it.write(offlinePlanData.planZip.data) }
                    unzipFile(tempFile, lanneLioPlanInfo.lanneLioDownloadedPlanInfo)
                    val indexFile = getLoadedPlanPathToFile(lanneLioPlanInfo.lanneLioDownloadedPlanInfo)
                    if (indexFile == null) {
                        // This folder name is built the same way as in unzipFile, so deleting it
                        // removes whatever a failed extraction left behind.
                        val partialDir = getOrCreateCacheDirectory(SubDirectory.Archives.folder)
                            .resolve(lanneLioPlanInfo.lanneLioDownloadedPlanInfo.expoKey + PLAN_NAME_SEPARATOR + lanneLioPlanInfo.lanneLioDownloadedPlanInfo.version)
                        partialDir.deleteRecursively()
                        error("$EXECUTABLE_FILE_NAME.$FILE_EXTENSION not found after extraction for ${lanneLioPlanInfo.lanneLioDownloadedPlanInfo}")
                    }
                } finally {
                    tempFile.delete()
                }
            }
        }
    }

    /**
     * The plan is identified from the zip file name. "expo_3.zip" gives expoKey "expo" and version
     * 3. "expo.zip" and "expo_v2.zip" both fall back to version 0 because the second part is
     * missing or not an integer.
     */
    suspend fun saveZipPlanData(zipPath: String): LanneLioDownloadedPlanInfo {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val zipFile = File(zipPath)
                val planName = zipFile.name.removeSuffix(".zip")
                val split = planName.split(PLAN_NAME_SEPARATOR)
                val expoKey =
                    split.getOrNull(0) ?: error(LanneLioError.InvalidZipFilePath(zipPath).toString())
                val version = split.getOrNull(1)?.toIntOrNull() ?: 0
                val lanneLioDownloadedPlanInfo = LanneLioDownloadedPlanInfo(expoKey, version)
                // getLoadedPlansInfo takes the mutex, so the plan's own index.html is checked instead.
                val isPlanAlreadyUnpacked = getLoadedPlanPathToFile(lanneLioDownloadedPlanInfo) != null

                // When the plan's index.html already exists, the archive is not extracted again
                // and the existing folder is reused.
                if (!isPlanAlreadyUnpacked) {
                    unzipFile(zipFile, lanneLioDownloadedPlanInfo)
                }

                // This re-check covers both the fresh extraction and the reused folder. Without an
                // index the folder is removed, so no indexless plan stays behind.
                getLoadedPlanPathToFile(lanneLioDownloadedPlanInfo) ?: run {
                    deleteLoadedPlan(lanneLioDownloadedPlanInfo)
                    error("$EXECUTABLE_FILE_NAME.$FILE_EXTENSION not found after unzip for $lanneLioDownloadedPlanInfo")
                }

                lanneLioDownloadedPlanInfo
            }
        }
    }

    /**
     * Plan identities come only from folder names. Entries that cannot be parsed, or that lack an
     * index, are deleted during listing, so a call to this function can modify the disk.
     */
    suspend fun getLoadedPlansInfo(): List<LanneLioDownloadedPlanInfo> {
        return withContext(Dispatchers.IO) {
            val dir = getOrCreateCacheDirectory(SubDirectory.Archives.folder)
            mutex.withLock { buildList {
                // A null result from listFiles, such as when the directory cannot be read, yields
                // an empty list.
                dir.listFiles()?.forEach { childDir ->
                    val parts = childDir.name.split(PLAN_NAME_SEPARATOR)
                    val expoKey = parts.getOrNull(0)
                    // "expo_3" parses, while "expo" or "expo_x" have no integer version and are
                    // removed by the next branch.
                    val version = parts.getOrNull(1)?.toIntOrNull()
                    if (expoKey == null || version == null) {
                        childDir.deleteRecursively()
                        return@forEach
                    }

                    val indexFile = childDir.resolve("$EXECUTABLE_FILE_NAME.$FILE_EXTENSION")
                    if (indexFile.exists()) {
                        add(
                            LanneLioDownloadedPlanInfo(
                                expoKey = expoKey,
                                version = version
                            )
                        )
                    } else {
                        childDir.deleteRecursively()
                    }
                }
            } }
        }
    }

    /**
     * Returns the index file only when it currently exists, without taking the mutex, so the
     * result can change while a save is running.
     */
    suspend fun getLoadedPlanPathToFile(planInfo: LanneLioDownloadedPlanInfo): File? {
        return withContext(Dispatchers.IO) {
            val indexFile = getOrCreateCacheDirectory(SubDirectory.Archives.folder)
                .resolve(planInfo.expoKey + PLAN_NAME_SEPARATOR + planInfo.version)
                .resolve("$EXECUTABLE_FILE_NAME.$FILE_EXTENSION")

            if (indexFile.exists()) {
                indexFile
            } else {
                null
            }
        }
    }

    suspend fun deleteLoadedPlan(planInfo: LanneLioDownloadedPlanInfo): Boolean {
        return withContext(Dispatchers.IO) {
            val planDir = getOrCreateCacheDirectory(SubDirectory.Archives.folder)
                .resolve(planInfo.expoKey + PLAN_NAME_SEPARATOR + planInfo.version)
            planDir.deleteRecursively()
        }
    }

    /**
     * Removes the whole plan tree, including the temp staging folder, without taking the mutex.
     */
    suspend fun deleteAllPlans(): Boolean {
        return withContext(Dispatchers.IO) {
            cacheDir.resolve(EXPO_FOLDER_NAME).deleteRecursively()
        }
    }

    /**
     * The result of mkdirs is not checked, so callers receive the path even if creation failed.
     */
    private fun getOrCreateCacheDirectory(subDir: String): File {
        val dir = cacheDir.resolve(EXPO_FOLDER_NAME).resolve(subDir)
        if (dir.exists().not()) dir.mkdirs()
        return dir
    }

    /**
     * Works in two passes over the archive. The first pass decides whether a single wrapping
     * folder is stripped, and the second pass writes the files.
     */
    private fun unzipFile(
        zipFile: File,
        lanneLioDownloadedPlanInfo: LanneLioDownloadedPlanInfo
    ) {
        val targetDir = getOrCreateCacheDirectory(SubDirectory.Archives.folder)
        val planDir = targetDir.resolve(
            lanneLioDownloadedPlanInfo.expoKey + PLAN_NAME_SEPARATOR + lanneLioDownloadedPlanInfo.version
        )
        planDir.mkdirs()

        var hasTopLevelFiles = false
        // Collects the first path segment of every file entry. Entries "site/index.html" and
        // "site/js/a.js" give {"site"} with no top-level files, so they are written as
        // "index.html" and "js/a.js". Entries "index.html" and "js/a.js" give {"js"} plus a
        // top-level file, so nothing is stripped.
        val archiveRootDirs = buildSet {
            ZipInputStream(zipFile.inputStream()).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val normalizedName = entry.name.removePrefix("/")
                    val rootDir = normalizedName.substringBefore("/", missingDelimiterValue = "")
                    if (rootDir.isNotEmpty()) {
                        add(rootDir)
                    } else {
                        hasTopLevelFiles = true
                    }
                }
            }
        }
        // The wrapping folder is stripped only when every file lives inside it
        val hasSingleRootDirectory = archiveRootDirs.size == 1 && !hasTopLevelFiles
        // One 64 KiB buffer is reused for every entry.
        val buffer = ByteArray(64 * 1024)

        ZipInputStream(zipFile.inputStream()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) continue

                var relativePath = entry.name.removePrefix("/")
                if (hasSingleRootDirectory) {
                    // Drops everything up to the first slash, which is the single root folder's
                    // name.
                    relativePath = relativePath.substringAfter("/", missingDelimiterValue = relativePath)
                }
                val file = File(planDir, relativePath)

                val canonicalFile = file.canonicalFile
                val planDirPath = planDir.canonicalPath
                // Compares canonical paths so that an entry such as "../x" cannot land outside the
                // plan folder. A failure throws IllegalArgumentException, and files written
                // earlier remain.
                require(canonicalFile.path.startsWith(planDirPath + File.separator)) {
                    "Unsafe zip entry: ${entry.name}"
                }

                file.parentFile?.mkdirs()
                // outputStream replaces any existing file at this path, but files not present in
                // the archive are left in the folder.
                file.outputStream().use { out ->
                    while (true) {
                        val read = zis.read(buffer)
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only that entry's data.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
        }
    }
}
