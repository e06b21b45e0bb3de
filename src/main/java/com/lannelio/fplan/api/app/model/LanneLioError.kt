/*
 * Lists the library's failures as a sealed class, so a when over LanneLioError must cover every
 * variant; variants without data are singleton objects, and the rest carry a cause, message, link
 * or path.
 */
package com.lannelio.fplan.api.app.model

/**
 * Every failure the library reports, in a result, a plan status or planOperationalErrorFlow.
 */
public sealed class LanneLioError {
    public data class InternalError(val cause: Throwable?, val message: String?) : LanneLioError()
    public data class DecodingError(val cause: Throwable?, val message: String?) : LanneLioError()
    /**
     * Here, as in JavaScriptEvaluationError and PlanNavigationError, the cause is required, not
     * nullable.
     */
    public data class DownloadingPlanError(val cause: Throwable) : LanneLioError()
    public data class LocationProviderError(val cause: Throwable?, val message: String?) : LanneLioError()
    public data object InvalidExpoKey : LanneLioError()
    /**
     * Carries the whole link, so the expo key or downloaded plan info that failed stays known.
     */
    public data class InvalidPlanLink(val link: LanneLioLinkType) : LanneLioError()
    public data class InvalidZipFilePath(val path: String) : LanneLioError()
    public data object PlanInfoRequestTimeout : LanneLioError()
    public data class JavaScriptEvaluationError(val cause: Throwable) : LanneLioError()
    public data class PlanLoadingError(val message: String) : LanneLioError()
    public data class PlanNavigationError(val cause: Throwable) : LanneLioError()
    public data object PlanDidTerminate : LanneLioError()
    public data class PlanMessageError(val cause: Throwable?) : LanneLioError()
}
