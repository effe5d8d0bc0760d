/*
 * Checks both contracts against the Intent protocol of androidx activity-result contracts: the
 * request's action and extras, how grant results and result codes map back, and when permissions
 * can be answered without launching.
 */
package contracts

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val contract = PermissionsContract()

    @Test
    fun permissionsContractRequestsAndReadsBack() {
        val intent = contract.createIntent(context, arrayOf(CAMERA, RECORD_AUDIO))
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.action)
        // The result copies the request's extras, which hold the permission names, plus grant
        // results paired with them by index: CAMERA granted, RECORD_AUDIO denied.
        val result = Intent().putExtras(intent)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), contract.parseResult(Activity.RESULT_OK, result))
        // A canceled result gives an empty map even though grant results are present.
        assertEquals(mapOf<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, result))
    }

    @Test
    fun permissionsContractSkipsLaunchOnlyWhenAllAreGranted() {
        assertEquals(mapOf<String, Boolean>(), contract.getSynchronousResult(context, arrayOf())?.value)
        shadowOf(context).grantPermissions(CAMERA)
        assertEquals(mapOf(CAMERA to true), contract.getSynchronousResult(context, arrayOf(CAMERA))?.value)
        // RECORD_AUDIO is not granted, so there is no synchronous answer and the request must be
        // launched.
        assertNull(contract.getSynchronousResult(context, arrayOf(CAMERA, RECORD_AUDIO)))
    }

    @Test
    fun resultPassthroughContractKeepsTheIntentAndResult() {
        val contract = ResultPassthroughContract()
        val intent = Intent("pick")
        // Passthrough returns the very same intent object and hands back the result code and data
        // unchanged.
        assertSame(intent, contract.createIntent(context, intent))
        val result = contract.parseResult(Activity.RESULT_OK, intent)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertSame(intent, result.data)
    }
}
