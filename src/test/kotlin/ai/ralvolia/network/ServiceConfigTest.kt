/*
 * Checks that ServiceConfig.resolve trims an override, adds https and a trailing slash, and keeps
 * an explicit http scheme. It falls back to DEFAULT_BASE_URL for null, blank input and this
 * sslip.io address, and normalize gives null for a bare scheme.
 */
package ai.ralvolia.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServiceConfigTest {
    @Test
    fun resolvesAnOverrideAndFallsBackToTheDefault() {
        assertEquals("https://staging.example.org/", ServiceConfig.resolve(" staging.example.org/ ").toString())
        assertEquals("http://127.0.0.1:8080/", ServiceConfig.resolve("http://127.0.0.1:8080").toString())
        assertEquals(ServiceConfig.DEFAULT_BASE_URL, ServiceConfig.resolve(null))
        assertEquals(ServiceConfig.DEFAULT_BASE_URL, ServiceConfig.resolve("   "))
        assertEquals(ServiceConfig.DEFAULT_BASE_URL, ServiceConfig.resolve("https://api.203-0-113-7.sslip.io"))
        assertNull(ServiceConfig.normalize("https://"))
    }
}
