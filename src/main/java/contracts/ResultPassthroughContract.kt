/*
 * Launches a caller-built intent unchanged and returns the raw result code and data as an
 * ActivityResult, never answering synchronously.
 */
package contracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

class ResultPassthroughContract: ResultContract<Intent, ActivityResult>() {
    class Factory
    companion object {
        val factory = Factory()
    }

    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

}
