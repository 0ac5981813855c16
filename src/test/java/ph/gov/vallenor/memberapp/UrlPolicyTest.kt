/*
 * Checks UrlPolicy's three pure checks on sample strings: isInternal, isExternalScheme and
 * blockReason. The URL is passed as the assertion message, so a failure names the case that broke;
 * the null case prints as "null".
 */
package ph.gov.vallenor.memberapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ph.gov.vallenor.memberapp.util.BlockReason
import ph.gov.vallenor.memberapp.util.UrlPolicy

class UrlPolicyTest {

    @Test
    fun internalHostsExternalSchemesAndBlockedPages() {
        // Scheme and host match case-insensitively, and a subdomain passes for members.example but
        // not for demo.example, as the next list shows.
        listOf("https://demo.example/x", "HTTP://DEMO.Example", "https://portal.members.example/a", "https://members.example/")
            .forEach { assertTrue(it, UrlPolicy.isInternal(it)) }
        // Rejected: a look-alike suffix host, non-http schemes, a missing scheme, an unparsable
        // string and null.
        listOf("https://sub.demo.example/", "https://demo.example.evil.test/", "ftp://demo.example/",
            "demo.example/x", "https://demo example/%", null)
            .forEach { assertFalse(it, UrlPolicy.isInternal(it)) }

        listOf("tel:+63123", "mailto:a@b.example", "intent://scan#Intent;end", "geo:0,0?q=city hall")
            .forEach { assertTrue(it, UrlPolicy.isExternalScheme(it)) }
        listOf("https://demo.example/", "http://x.example", "demo.example/x", null)
            .forEach { assertFalse(it, UrlPolicy.isExternalScheme(it)) }

        assertEquals(BlockReason.ADMIN_CONSOLE, UrlPolicy.blockReason("https://demo.example/admin"))
        assertEquals(BlockReason.ADMIN_CONSOLE, UrlPolicy.blockReason("https://demo.example/admin/users?x=1"))
        // "/administrator" is not blocked, so the admin rule matches a whole path segment, not a
        // prefix.
        assertNull(UrlPolicy.blockReason("https://demo.example/administrator"))
        assertNull(UrlPolicy.blockReason("https://demo.example/register"))
        // An unparsable URL yields null instead of throwing.
        assertNull(UrlPolicy.blockReason("https://demo example/%"))
    }
}
