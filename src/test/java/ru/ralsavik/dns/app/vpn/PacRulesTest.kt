/*
 * Tests the PAC logic without any VPN: PacParser pulls regexes out of the domains array and
 * matches hosts against them, and ProxyPacService reads the host and port from the first PROXY
 * entry and downloads the script with retries. The download test runs against a MockWebServer that
 * gives out queued responses one request at a time.
 */
package ru.ralsavik.dns.app.vpn

import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralsavik.dns.app.RalsavikApplication
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.model.BackupServerConfig
import ru.ralsavik.dns.app.data.network.PacParser
import ru.ralsavik.dns.app.data.network.ProxyPacService

/** Правила PAC: домены и строка PROXY, повторы загрузки. */
@RunWith(RobolectricTestRunner::class)
class PacRulesTest {

    @get:Rule
    val host = TestHost()

    private val pacService = ProxyPacService((RuntimeEnvironment.getApplication() as RalsavikApplication).okHttpClient)

    @Test
    fun pacDomainsAndProxyLine() {
        val pac = """
            var domains = [/^(.*\.)?blocked\.test$/, /^[broken$/, /^cdn[0-9]+\.media\.test$/];
            function FindProxyForURL(url, host) { return "PROXY proxy.example:3128; DIRECT"; }
        """.trimIndent()
        val patterns = PacParser.parseDomainsFromPac(pac)
        // /^[broken$/ has an unclosed character class, so it is not a valid regex; the count of 2
        // means it is dropped while the other two are kept.
        assertEquals(2, patterns.size)
        listOf("blocked.test", "a.b.blocked.test", "cdn7.media.test").forEach {
            assertTrue(it, PacParser.shouldProxy(it, patterns))
        }
        // blocked.test.example fails because of the $ anchor, and cdn.media.test fails because
        // [0-9]+ needs at least one digit.
        listOf("notblocked.test", "blocked.test.example", "cdn.media.test").forEach {
            assertFalse(it, PacParser.shouldProxy(it, patterns))
        }
        // без массива domains через прокси идёт всё
        assertTrue(PacParser.shouldProxy("any.host", PacParser.parseDomainsFromPac("function FindProxyForURL() {}")))

        val config = pacService.parsePacFile(pac).getOrThrow()
        // Only the first entry of "PROXY proxy.example:3128; DIRECT" is used; 70000 is above 65535
        // and must fail, and so must a script with no PROXY line.
        assertEquals("proxy.example" to 3128, config.proxyHost to config.proxyPort)
        assertEquals(pac, config.pacScript)
        assertTrue(pacService.parsePacFile("return \"PROXY proxy.example:70000\";").isFailure)
        assertTrue(pacService.parsePacFile("return \"DIRECT\";").isFailure)
    }

    @Test
    fun pacDownloadRetriesAfterErrorsAndEmptyBodies() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("  "))
        server.enqueue(MockResponse().setBody("PROXY p.example:1"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/proxy.pac").toString()
        runBlocking {
            // The 500 and the blank body each use up one attempt, and the PROXY body arrives on
            // the third, so the default allows at least three attempts; the short delay keeps the
            // test quick.
            assertEquals("PROXY p.example:1", pacService.loadPacFile(BackupServerConfig(url, retryDelayMillis = 10)).getOrThrow())
            assertEquals(
                "Не удалось загрузить PAC файл после 2 попыток",
                pacService.loadPacFile(BackupServerConfig(url, retryCount = 2)).exceptionOrNull()!!.message
            )
            // Five requests in total: three from the first load and two from the load with
            // retryCount = 2, which got the two 404s.
            assertEquals(5, server.requestCount)
            server.shutdown()
            // With the server shut down the connection is refused, and the expected failure is the
            // ConnectException itself, not the message about attempts.
            assertTrue(pacService.loadPacFile(BackupServerConfig(url, retryDelayMillis = 10)).exceptionOrNull() is ConnectException)
        }
    }
}
