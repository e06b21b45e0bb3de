/*
 * Downloads offline plans by expo key or imports them from a local zip file, stores them through
 * OfflinePlanRepository, and lists or deletes the stored plans. Each suspend method runs on
 * Dispatchers.IO, and each callback overload launches its suspend counterpart on the main
 * dispatcher and passes the result to the completion lambda. Key-based downloads resolve the plan
 * info first, then fetch and save the zip only when the repository does not already list that
 * plan.
 */
package com.lannelio.fplan.api.downloader

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoModel
import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoRequest
import com.lannelio.fplan.network.offlinePlanZipRequest.OfflinePlanZipRequest
import com.lannelio.fplan.network.persistence.OfflinePlanDataModel
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LanneLioPlanDownloader(private val offlinePlanRepository: OfflinePlanRepository) {
    @Throws
    fun downloadPlan(expoKey: String, completion: (LanneLioResult<LanneLioDownloadedPlanInfo>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            completion(downloadPlan(expoKey))
        }
    }

    @Throws
    suspend fun downloadPlan(expoKey: String): LanneLioResult<LanneLioDownloadedPlanInfo> = withContext(Dispatchers.IO) {
        // Trimming means a key made only of spaces counts as empty and fails with InvalidExpoKey
        // before any parsing or network call.
        val expoKey = expoKey.trim()

        if (expoKey.isEmpty())
            return@withContext LanneLioResult.failure(LanneLioError.InvalidExpoKey)

        // A non-null result means the key was itself a direct link and no info request is needed;
        // an IllegalArgumentException from parsing is reported as InvalidZipFilePath carrying the
        // trimmed key.
        val directPlanInfo = try {
            OfflinePlanInfoModel.fromDirectLink(expoKey)
        } catch (ex: IllegalArgumentException) {
            return@withContext LanneLioResult.failure(LanneLioError.InvalidZipFilePath(expoKey))
        }

        // Either source yields a LanneLioResult, and a Failure ends the whole method with that
        // same result.
        val planInfo  = (directPlanInfo?.let { LanneLioResult.success(it) }
            ?: OfflinePlanInfoRequest.performRequest(expoKey)).let {
            when (it) {
                is LanneLioResult.Failure -> return@withContext it
                is LanneLioResult.Success -> it.value
            }
        }

        val downloadedPlanInfo = planInfo.lanneLioDownloadedPlanInfo

        val loadedPlans = offlinePlanRepository.getLoadedPlansInfo()

        // Membership uses the equality of LanneLioDownloadedPlanInfo, so when an equal entry is
        // already stored the zip download is skipped and that info is returned as success.
        if (!loadedPlans.contains(downloadedPlanInfo)) {
            OfflinePlanZipRequest.performRequest(planInfo.fileUrl).let {
                when (it) {
                    is LanneLioResult.Failure -> return@withContext it
                    is LanneLioResult.Success -> try {
                        // Any exception while building the data model or saving it is wrapped as
                        // DownloadingPlanError instead of propagating.
                        val offlinePlanData = OfflinePlanDataModel(it.value, planInfo)
                        offlinePlanRepository.saveOfflinePlanData(offlinePlanData)
                    } catch (ex: Throwable) {
                        return@withContext LanneLioResult.failure(LanneLioError.DownloadingPlanError(ex))
                    }
                }
            }
        }

        LanneLioResult.success(downloadedPlanInfo)
    }

    @Throws
    fun downloadPlanFromZip(filePath: String, completion: (LanneLioResult<LanneLioDownloadedPlanInfo>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            completion(downloadPlanFromZip(filePath))
        }
    }

    @Throws
    suspend fun downloadPlanFromZip(filePath: String): LanneLioResult<LanneLioDownloadedPlanInfo> = withContext(Dispatchers.IO) {
        try {
            val result = offlinePlanRepository.saveZipPlanData(filePath)

            LanneLioResult.success(result)
        } catch (ex: Throwable) {
            LanneLioResult.failure(LanneLioError.DownloadingPlanError(ex))
        }
    }

    fun getDownloadedPlansInfo(expoKey: String? = null, completion : (List<LanneLioDownloadedPlanInfo>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            completion(getDownloadedPlansInfo(expoKey))
        }
    }

    suspend fun getDownloadedPlansInfo(expoKey: String? = null): List<LanneLioDownloadedPlanInfo> = withContext(Dispatchers.IO) {
        // Sorting uses the natural order of the info type and happens before the optional filter,
        // which matches expo keys ignoring case.
        val listToReturn = offlinePlanRepository.getLoadedPlansInfo().sorted()

        return@withContext if (expoKey != null) {
            listToReturn.filter { it.expoKey.equals(expoKey, true) }
        } else {
            listToReturn
        }
    }

    @Throws
    suspend fun removeOldVersionsOfDownloadedPlans(expoKey: String? = null) {
        // Grouping by the lowercased key puts "ABC" and "abc" in one group; in each group every
        // plan except the one that sorts last is deleted, so a group of three loses two.
        getDownloadedPlansInfo(expoKey).groupBy {
            it.expoKey.lowercase()
        }.values.forEach { plans ->
            plans.sorted().dropLast(1).forEach {
                offlinePlanRepository.deleteLoadedPlan(it)
            }
        }
    }

    @Throws
    suspend fun removeDownloadedPlan(planInfo: LanneLioDownloadedPlanInfo) {
        offlinePlanRepository.deleteLoadedPlan(planInfo)
    }

    @Throws
    suspend fun removeAllDownloadedPlans() {
        offlinePlanRepository.deleteAllPlans()
    }
}
