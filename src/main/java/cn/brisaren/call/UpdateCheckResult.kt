package cn.brisaren.call

/** What UpdateApi.check found: a newer artifact, the current version, or why it failed. */
sealed interface UpdateCheckResult {
    data class Available(val artifact: UpdateArtifact) : UpdateCheckResult
    data class Current(val version: String) : UpdateCheckResult
    data class Error(val message: String) : UpdateCheckResult
}
