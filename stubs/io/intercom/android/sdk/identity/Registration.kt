// Stand-in for the Intercom Android SDK's Registration: the user id that a login identifies.
package io.intercom.android.sdk.identity

class Registration {
    var userId: String? = null
        private set

    fun withUserId(userId: String) = apply { this.userId = userId }
}
