/*
 * Drives the app's plugins as the web layer would. Each call posts a JSON message with a fresh
 * callback id to the bridge's androidBridge JavaScript interface. The main looper then runs until
 * the JavaScript the bridge evaluates carries the answer for that id. Answers are kept by id in
 * one map, so an answer that arrives while another call is awaited is not lost. Each test starts
 * with a new activity and a new, uninitialized Intercom client.
 */
package com.lanvavan.app

import android.os.Looper
import com.getcapacitor.MessageHandler
import com.rajat.pdfviewer.PdfViewerActivity
import com.sun.net.httpserver.HttpServer
import io.intercom.android.sdk.Intercom
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private var calls = 0
    private val answers = mutableMapOf<String, JSONObject>()
    private val login = """{"hmac":"h1","userId":"u1","companyName":"Acme","companyId":"c1","platform":"android","appVersion":"1"}"""

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no apiKey or appId, the Intercom client defined under stubs starts uninitialized.
        // That client lives in a companion object, so replacing it here also drops any user an
        // earlier test logged in.
        Intercom.initialize(activity.application, null, null)
    }

    /** Posts the web layer's message to the bridge and returns the answer that it evaluates. */
    private fun call(plugin: String, method: String, options: String = "{}") = answer(post(plugin, method, options))

    private fun post(plugin: String, method: String, options: String): String {
        // Ids count up from 1 in each test, because JUnit makes a new instance of this class for
        // every test.
        val id = "${++calls}"
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}"""
        )
        return id
    }

    /** Runs the main looper a task at a time, keeping each answer, until call id has one. */
    private fun answer(id: String): JSONObject {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1000) {
            // An idle looper may still get a task posted from another thread, so it sleeps 10 ms
            // instead of giving up. The 1000 rounds bound the sleeping to about ten seconds.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            // Only the last evaluated script can be read, so it is checked after every single
            // task. That catches each answer before a later one replaces it.
            val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: ""
            // The answer is the call's one argument: the text after the first '(' without its
            // final character, which is taken as the closing parenthesis.
            if (js.contains("\"callbackId\"")) JSONObject(js.substringAfter('(').dropLast(1)).let { answers[it.getString("callbackId")] = it }
            answers[id]?.let { return it }
        }
        throw AssertionError("call $id never settled")
    }

    private fun resolves(plugin: String, method: String, options: String = "{}") =
        assertTrue(call(plugin, method, options).getBoolean("success"))

    private fun rejection(plugin: String, method: String, options: String = "{}"): String {
        val answer = call(plugin, method, options)
        assertEquals(false, answer.getBoolean("success"))
        return answer.getJSONObject("error").getString("message")
    }

    /**
     * Gives both keys, so the client ends up initialized, as initializeIntercomRunsOnce checks.
     */
    private fun initializeIntercom() = resolves("IntercomPlugin", "initializeIntercom", """{"apiKey":"k","appId":"a"}""")

    @Test
    fun startRegistersThePlugins() {
        for (name in listOf("Lanvavan", "IntercomPlugin", "PreviewPlugin")) assertNotNull(activity.bridge.getPlugin(name))
    }

    @Test
    fun healthcheckReportsEachOutcome() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            it.sendResponseHeaders(if (it.requestURI.path == "/down") 503 else 200, 0)
            it.responseBody.use { body -> body.write("answer".toByteArray()) }
        }
        server.start()
        // The socket is closed at once, so most likely nothing listens on this port and connecting
        // is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A plain TCP listener, not TLS. It accepts one connection and shuts its output, so an
        // https handshake reads end of stream instead of a server hello.
        val tls = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val dropped = mutableListOf<Socket>()
        // runCatching keeps the thread quiet if tls is closed before anyone connects. The list
        // keeps the accepted socket referenced.
        thread(isDaemon = true) { runCatching { tls.accept().also { dropped += it }.shutdownOutput() } }
        // check only posts and returns the id, so several checks can be in flight before any
        // answer is read.
        fun check(url: String) = post("Lanvavan", "healthcheck", """{"url":"$url"}""")
        fun status(id: String) = answer(id).getJSONObject("data").getString("status")
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("ok", status(check("$base/up")))
            assertEquals("server-error", status(check("$base/down")))
            assertEquals("no-connection", status(check("http://127.0.0.1:$closedPort/")))
            assertEquals("ssl-error", status(check("https://127.0.0.1:${tls.localPort}/")))
            // Two checks answered before either is delivered each keep their own status.
            val down = check("$base/down")
            val up = check("$base/up")
            // Gives both requests time to finish, so both answers are likely waiting when
            // status(down) starts running the looper.
            Thread.sleep(500)
            assertEquals("server-error", status(down))
            assertEquals("ok", status(up))
        } finally {
            server.stop(0)
            tls.close()
        }
    }

    @Test
    fun openNativeNotificationsStartsTheAppsSettings() {
        resolves("Lanvavan", "openNativeNotifications")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.action)
        assertEquals("com.lanvavan.app", intent.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun openPdfStartsTheViewer() {
        resolves("PreviewPlugin", "openPdf", """{"pdfUrl":"https://example.com/a.pdf","filename":"Invoice"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, intent.component?.className)
        assertEquals("https://example.com/a.pdf", intent.getStringExtra("pdf_file_url"))
        assertEquals("Invoice", intent.getStringExtra("pdf_file_title"))
    }

    @Test
    fun initializeIntercomRunsOnce() {
        initializeIntercom()
        resolves("IntercomPlugin", "loginUser", login)
        // No keys are given this time. If this reached Intercom.initialize again, the client would
        // be replaced by an uninitialized one with no user, and both asserts below would fail.
        resolves("IntercomPlugin", "initializeIntercom")
        assertTrue(Intercom.client().initialized)
        assertEquals("u1", Intercom.client().userId)
    }

    @Test
    fun inAppMessagesAndMessengerAreShown() {
        // No initializeIntercom is needed here, because the client defined under stubs changes
        // visibility and the messenger flag whether or not it is initialized.
        resolves("IntercomPlugin", "hideInAppMessages")
        assertEquals(Intercom.Visibility.GONE, Intercom.client().inAppMessageVisibility)
        resolves("IntercomPlugin", "showInAppMessages")
        assertEquals(Intercom.Visibility.VISIBLE, Intercom.client().inAppMessageVisibility)
        resolves("IntercomPlugin", "displayMessenger")
        assertTrue(Intercom.client().messengerShown)
    }

    @Test
    fun loginUserSendsTheUserThenLogoutEndsIt() {
        initializeIntercom()
        resolves("IntercomPlugin", "loginUser", login)
        assertEquals("h1", Intercom.client().userHash)
        assertEquals("c1", Intercom.client().company?.companyId)
        // Already logged in (3002): the attributes are still sent.
        resolves("IntercomPlugin", "loginUser", login.replace("\"appVersion\":\"1\"", "\"appVersion\":\"2\""))
        assertEquals("2", Intercom.client().customAttributes["app_version"])
        resolves("IntercomPlugin", "logout")
        assertNull(Intercom.client().userId)
    }

    @Test
    fun loginUserRejectsEachFailure() {
        // Before initializeIntercom the client is uninitialized, so login fails with a message
        // that names the login stage between its code and its text.
        assertTrue(rejection("IntercomPlugin", "loginUser", login).matches(Regex("\\d+;login;.+")))
        initializeIntercom()
        assertEquals("missing user hmac", rejection("IntercomPlugin", "loginUser", """{"userId":"u1"}"""))
        assertEquals("missing userId", rejection("IntercomPlugin", "loginUser", """{"hmac":"h1"}"""))
        val noCompanyId = login.replace(",\"companyId\":\"c1\"", "")
        // With the user fields present, dropping companyId moves the failure to the addProps
        // stage.
        assertTrue(rejection("IntercomPlugin", "loginUser", noCompanyId).matches(Regex("\\d+;addProps;.+")))
        assertNull(Intercom.client().userId)
    }

    @Test
    fun updateCompanySendsTheCompany() {
        initializeIntercom()
        resolves("IntercomPlugin", "loginUser", login)
        resolves("IntercomPlugin", "updateCompany", """{"companyName":"Beta","companyId":"c2"}""")
        assertEquals("c2", Intercom.client().company?.companyId)
        assertEquals("android", Intercom.client().customAttributes["platform"])
        val message = rejection("IntercomPlugin", "updateCompany", """{"companyName":"Beta"}""")
        assertTrue(message.matches(Regex("\\d+;companyUpdate;.+")))
    }
}
