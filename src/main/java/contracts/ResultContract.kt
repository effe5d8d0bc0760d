/*
 * Base for result contracts: it builds the launch intent, may answer without launching (null means
 * launch) and parses the result.
 */
package contracts

import android.content.Context
import android.content.Intent

abstract class ResultContract<I, O> {
    class Result<T>(val value: T)

    abstract fun createIntent(context: Context, input: I): Intent

    @Suppress("UNUSED_PARAMETER")
    open fun getSynchronousResult(context: Context, input: I): Result<O>? = null

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
