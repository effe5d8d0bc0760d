/*
 * Contract for requesting runtime permissions. It skips the request when every permission is
 * already granted; otherwise it builds the request intent and turns the returned extras into a map
 * from permission to granted.
 */
package contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionsContract: ResultContract<Array<String>, Map<String, Boolean>>() {
    companion object {
        val factory = IntentBuilder()
    }

    /**
     * Returns a result only when no request is needed. Empty input gives an empty map, and all
     * granted gives each permission mapped to true. The first ungranted permission stops the scan
     * and returns null, so the request is launched.
     */
    override fun getSynchronousResult(context: Context, input: Array<String>): Result<Map<String, Boolean>>? {
        if(input.isEmpty()) {
            return Result(mapOf())
        }
        val permissionState = mutableMapOf<String, Boolean>()
        val notGranted = input.find {
            if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, it)) {
                permissionState[it] = true
                false
            } else true
        }

        return if(notGranted == null) {
            Result(permissionState)
        } else null
    }

    /**
     * A cancelled result or a missing intent or extra yields an empty map. Otherwise names and
     * grant codes are paired by position: [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] gives
     * CAMERA=true, RECORD_AUDIO=false.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if(resultCode != Activity.RESULT_OK) {
            return mapOf()
        }
        if(intent == null) {
            return mapOf()
        }
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        return if (grantResults != null && permissions != null) {
            val granted = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
            permissions.asList().zip(granted).toMap()
        } else mapOf()
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return factory.buildPermissionIntent(input)
    }

    class IntentBuilder {
        fun buildPermissionIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
