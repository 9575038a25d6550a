/*
 * Checks that a site counts as signed in, and that its cookie file is written, only once the
 * session cookie is in CookieManager. A lone csrftoken leaves both false and writes no file.
 * sessionid=s1 yields a Netscape-format file with a matching domain line. It also checks that a
 * reel link maps to the same site and that logout clears the signed-in state.
 */
package dev.privivex.app

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val instagram = Accounts.site("instagram")!!
    /**
     * Each test instance gets its own temp folder, so the file's absence before the session cookie
     * is set tells something.
     */
    private val file = File(Files.createTempDirectory("cookies").toFile(), "instagram.cookies")

    @Test
    fun signedInOnlyWithTheSessionCookie() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(instagram.cookieUrl, "csrftoken=t1")
        assertFalse(Accounts.loggedIn(instagram))
        assertFalse(Accounts.writeCookieFile(instagram, file))
        assertFalse(file.exists())

        cookies.setCookie(instagram.cookieUrl, "sessionid=s1")
        assertTrue(Accounts.loggedIn(instagram))
        assertTrue(Accounts.writeCookieFile(instagram, file))
        val lines = file.readLines()
        assertEquals("# Netscape HTTP Cookie File", lines[0])
        assertTrue(lines.any { Regex(".instagram.com\tTRUE\t/\tTRUE\t\\d+\tsessionid\ts1").matches(it) })
        assertEquals(Accounts.siteFor("https://www.instagram.com/reel/x/"), instagram)

        Accounts.logout(instagram)
        assertFalse(Accounts.loggedIn(instagram))
    }
}
