/*
 * Reports server reachability to JavaScript and opens the system notification settings for this
 * app. healthcheck queues a GET through the Volley queue made in load. HealthCheckRequest captures
 * the HTTP status while the response is parsed and hands it to the plugin just before a listener
 * runs, so the companion helpers can map the outcome to a status string. Every outcome resolves
 * the call with a status field; none rejects it.
 */
package com.lanvavan.app

import android.content.Intent
import android.os.Build
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import javax.net.ssl.SSLHandshakeException

@CapacitorPlugin(name = "Lanvavan")
class LanvavanPlugin : Plugin() {
    private var requestQueue: RequestQueue? = null
    /**
     * Set by each HealthCheckRequest on the main thread, just before its listener runs, to its own
     * answer's status (0 when no answer came); read by both reply helpers to tell 5xx apart.
     */
    private var lastStatusCode = 0

    override fun load() {
        super.load()
        // Built once when the plugin loads; healthcheck relies on it being non-null.
        requestQueue = Volley.newRequestQueue(this.context)
    }

    /**
     * Wraps StringRequest only to carry the HTTP status code from the parse step to the delivery
     * step, where it is copied into the plugin.
     */
    class HealthCheckRequest(
        url: String?,
        private val plugin: LanvavanPlugin,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ): StringRequest(Request.Method.GET, url, listener, errorListener) {
        /**
         * Stays 0 if parseNetworkResponse never ran.
         */
        private var statusCode = 0

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            // Remember the HTTP status so the listeners can report server errors
            statusCode = response.statusCode
            return super.parseNetworkResponse(response)
        }

        override fun deliverResponse(response: String) {
            plugin.lastStatusCode = statusCode
            super.deliverResponse(response)
        }

        override fun deliverError(error: VolleyError) {
            // An error without a network response, such as a timeout or a failed handshake,
            // records 0.
            plugin.lastStatusCode = error.networkResponse?.statusCode ?: 0
            super.deliverError(error)
        }
    }

    companion object {
        /**
         * Treats any status of 500 or more as "server-error" and everything else as "ok": 503
         * gives server-error, 204 gives ok. The response body is not used.
         */
        private fun replyWithStatus(plugin: LanvavanPlugin, json: JSObject, call: PluginCall, response: String?) {
            if (plugin.lastStatusCode >= 500) {
                json.put("status", "server-error")
            } else {
                json.put("status", "ok")
            }
            call.resolve(json)
        }

        /**
         * The checks are ordered: an SSL handshake failure wins, then a status of 500 or more. Any
         * other error, including a 404, is reported as "no-connection".
         */
        private fun replyWithError(json: JSObject, plugin: LanvavanPlugin, call: PluginCall, error: VolleyError) {
            if (error.cause is SSLHandshakeException) {
                json.put("status", "ssl-error")
            } else if (plugin.lastStatusCode >= 500) {
                json.put("status", "server-error")
            } else {
                json.put("status", "no-connection")
            }
            call.resolve(json)
        }
    }

    @PluginMethod
    fun healthcheck(call: PluginCall) {
        if (requestQueue == null) {
            call.reject("RequestQueue no initialized")
        }
        val url = call.getString("url")
        val json = JSObject()
        val listener = Response.Listener<String> {
            response -> replyWithStatus(this, json, call, response)
        }
        val errorListener = Response.ErrorListener {
            error -> replyWithError(json, this, call, error)
        }
        val request = HealthCheckRequest(url, this, listener, errorListener)
        requestQueue!!.add(request)
    }

    @PluginMethod
    fun openNativeNotifications(call: PluginCall) {
        val context = this.activity
        val intent = Intent()
        // Above API 25 the settings screen takes the package through the platform extra; older
        // releases get the package name and uid under the plain "app_package" and "app_uid" keys.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra(
                "android.provider.extra.APP_PACKAGE",
                context.packageName
            )
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        context.startActivity(intent)
        // Resolves as soon as the activity is started, not when the user leaves the settings
        // screen.
        call.resolve()
    }
}
