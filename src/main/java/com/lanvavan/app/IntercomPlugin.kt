/*
 * Bridges JavaScript calls to the Intercom SDK: initialization, in-app message visibility, the
 * messenger, logout, identified login and company updates. loginUser sets the user hash, logs in
 * by userId and then hands the same call to updateUser. updateUser sends device and company
 * attributes and settles the call only once that update finishes. Failures are rejected with a
 * "code;step;message" string whose middle part names the step that failed. The loggedIn and
 * initialized flags are the only state kept between calls.
 */
package com.lanvavan.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.intercom.android.sdk.Company
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

@CapacitorPlugin(name = "IntercomPlugin")
class IntercomPlugin : Plugin() {
    /**
     * Set true only after updateUser succeeds, and cleared by logout or by a failed attribute
     * update.
     */
    private var loggedIn = false
    /**
     * Lets initializeIntercom run Intercom.initialize at most once per plugin instance; later
     * calls resolve straight away.
     */
    private var initialized = false

    /**
     * Shared tail of loginUser: any string option left out of the call is passed to the builders
     * as null. On failure it logs the user out again, so a login without its attributes is not
     * kept, and rejects with, for example, "401;addProps;message".
     */
    private fun updateUser(call: PluginCall) {
        val company = Company.Builder()
            .withName(call.getString("companyName"))
            .withCompanyId(call.getString("companyId"))
            .build()
        val attributes = UserAttributes.Builder()
            .withCustomAttribute("platform", call.getString("platform"))
            .withCustomAttribute("operating_system", call.getString("operatingSystem"))
            .withCustomAttribute("os_version", call.getString("osVersion"))
            .withCustomAttribute("manufacturer", call.getString("manufacturer"))
            .withCustomAttribute("model", call.getString("model"))
            .withCustomAttribute("app_version", call.getString("appVersion"))
            .withCustomAttribute("app_build", call.getString("appBuild"))
            .withCompany(company)
            .build()
        Intercom.client().updateUser(attributes, object:IntercomStatusCallback {
            override fun onFailure(intercomError: IntercomError) {
                Intercom.client().logout()
                this@IntercomPlugin.loggedIn = false
                call.reject(intercomError.errorCode.toString() + ";addProps;" +  intercomError.errorMessage)
            }

            override fun onSuccess() {
                this@IntercomPlugin.loggedIn = true
                call.resolve()
            }
        })
    }

    @PluginMethod
    fun initializeIntercom(call: PluginCall) {
        if(initialized) {
            call.resolve()
            return
        }
        val apiKey = call.getString("apiKey")
        // apiKey and appId are passed on as read, even when absent (null).
        val appId = call.getString("appId")
        Intercom.initialize(this.activity.application, apiKey, appId)
        this.initialized = true
        call.resolve()
    }

    @PluginMethod
    fun showInAppMessages(call: PluginCall) {
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE)
        call.resolve()
    }

    @PluginMethod
    fun hideInAppMessages(call: PluginCall) {
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE)
        call.resolve()
    }

    @PluginMethod
    fun displayMessenger(call: PluginCall) {
        Intercom.client().displayMessenger()
        call.resolve()
    }

    @PluginMethod
    fun logout(call: PluginCall) {
        Intercom.client().logout()
        loggedIn = false
        call.resolve()
    }

    @PluginMethod
    fun loginUser(call: PluginCall) {
        val hmac = call.getString("hmac")
        val userId = call.getString("userId")
        if(null == hmac) {
            call.reject("missing user hmac")
            return
        }

        if(null == userId) {
            call.reject("missing userId")
            return
        }

        // The hash is set before loginIdentifiedUser so the SDK has it when it registers this
        // userId.
        Intercom.client().setUserHash(hmac)

        val registration = Registration().withUserId(userId)
        Intercom.client().loginIdentifiedUser(registration, object: IntercomStatusCallback {
            override fun onFailure(intercomError: IntercomError) {
                // Error code 3002 is not treated as a failure: the flow goes on to updateUser
                // exactly as on success. Any other code rejects with "code;login;message".
                if (intercomError.errorCode == 3002) {
                    updateUser(call)
                } else {
                    call.reject(intercomError.errorCode.toString() + ";login;" +  intercomError.errorMessage)
                }
            }

            override fun onSuccess() {
                updateUser(call)
            }
        })
    }

    /**
     * Changes only the company on the current user; the asynchronous result settles the call
     * through CompanyUpdateCallback, which rejects with "code;companyUpdate;message".
     */
    @PluginMethod
    fun updateCompany(call: PluginCall) {
        val company = Company.Builder()
            .withName(call.getString("companyName"))
            .withCompanyId(call.getString("companyId"))
            .build()
        val attributes = UserAttributes.Builder()
            .withCompany(company)
            .build()
        Intercom.client().updateUser(attributes, CompanyUpdateCallback(call))
    }

    /**
     * Keeps the call so the later Intercom result can settle it; as a nested, not inner, class it
     * holds no reference to the plugin.
     */
    class CompanyUpdateCallback(private val call: PluginCall): IntercomStatusCallback {
        override fun onFailure(intercomError: IntercomError) {
            call.reject(intercomError.errorCode.toString() + ";companyUpdate;" +  intercomError.errorMessage)
        }

        override fun onSuccess() {
            call.resolve()
        }
    }
}
