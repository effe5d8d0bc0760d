// Stand-in for the Intercom Android SDK: the real client talks to Intercom's servers, which can't
// be reached here. It keeps the client's state in memory, with only the members that the app calls.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor(val initialized: Boolean) {
    enum class Visibility { VISIBLE, GONE }

    var inAppMessageVisibility = Visibility.VISIBLE
        private set
    var messengerShown = false
        private set
    var userId: String? = null
        private set
    var userHash: String? = null
        private set
    var company: Company? = null
        private set
    val customAttributes = mutableMapOf<String, Any?>()

    fun setInAppMessageVisibility(visibility: Visibility) {
        inAppMessageVisibility = visibility
    }

    fun displayMessenger() {
        // Only sets a flag in this stub, whereas the Intercom SDK opens its messenger screen.
        messengerShown = true
    }

    fun logout() {
        userId = null
        userHash = null
        company = null
        customAttributes.clear()
    }

    fun setUserHash(hash: String) {
        userHash = hash
    }

    fun loginIdentifiedUser(registration: Registration, callback: IntercomStatusCallback) {
        when {
            !initialized -> callback.onFailure(IntercomError(1001, "Intercom is not initialized"))
            userId != null -> callback.onFailure(IntercomError(3002, "A user is already logged in"))
            else -> {
                userId = registration.userId
                callback.onSuccess()
            }
        }
    }

    fun updateUser(attributes: UserAttributes, callback: IntercomStatusCallback) {
        when {
            userId == null -> callback.onFailure(IntercomError(2001, "No user is logged in"))
            attributes.company != null && attributes.company.companyId == null ->
                callback.onFailure(IntercomError(2002, "The company has no company id"))
            else -> {
                // Attributes are only merged into this in-memory map here, whereas the Intercom
                // SDK sends them to Intercom's servers.
                customAttributes += attributes.customAttributes
                attributes.company?.let { company = it }
                callback.onSuccess()
            }
        }
    }

    companion object {
        private var client = Intercom(false)

        /** Sets up a new client; without an apiKey or an appId it stays uninitialized. */
        @JvmStatic
        fun initialize(application: Application, apiKey: String?, appId: String?) {
            client = Intercom(apiKey != null && appId != null)
        }

        @JvmStatic
        fun client() = client
    }
}

interface IntercomStatusCallback {
    fun onSuccess()
    fun onFailure(intercomError: IntercomError)
}

class IntercomError(val errorCode: Int, val errorMessage: String)

class Company private constructor(val name: String?, val companyId: String?) {
    class Builder {
        private var name: String? = null
        private var companyId: String? = null

        fun withName(name: String?) = apply { this.name = name }
        fun withCompanyId(companyId: String?) = apply { this.companyId = companyId }
        fun build() = Company(name, companyId)
    }
}

class UserAttributes private constructor(val customAttributes: Map<String, Any?>, val company: Company?) {
    class Builder {
        private val customAttributes = mutableMapOf<String, Any?>()
        private var company: Company? = null

        fun withCustomAttribute(key: String, value: Any?) = apply { customAttributes[key] = value }
        fun withCompany(company: Company) = apply { this.company = company }
        fun build() = UserAttributes(customAttributes.toMap(), company)
    }
}
