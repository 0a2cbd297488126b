// Stand-in for androidx.activity.result.contract.ActivityResultContracts (Google Maven only).
package androidx.activity.result.contract

class ActivityResultContracts {
    /** Marks a request for several runtime permissions; ComponentActivity does the request. */
    class RequestMultiplePermissions
}
