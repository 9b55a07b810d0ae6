/*
 * Drives the splash screen through four start-up cases and checks which activity it opens next. A
 * fresh install goes to login without a session_expired extra. A signed-in start leaves the
 * database holding exactly the server's books and shows them on the shelf. A stored
 * is_session_expired flag of "1" sends login the session_expired extra. An unreachable server
 * opens the shelf with offline set to "1".
 */
package net.obtavel.edubook

import android.content.Intent
import helper.DbSqlHelper
import model.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer
import utils.setData

class StartTest : AppTest() {

    @Test
    fun freshInstallOpensLogin() {
        launch<SplashscreenActivity>()
        val login = nextActivityOf(LoginActivity::class.java)
        assertFalse(login.hasExtra("session_expired"))
    }

    @Test
    fun loggedInStartSyncsBooksAndOpensShelf() {
        signIn()
        val db = DbSqlHelper(app)
        // Book 999 is not among the server's books, so the later assertion shows that start-up
        // drops books the server no longer returns.
        db.addBook(Book().apply { id = "999"; title = "Gone" })
        launch<SplashscreenActivity>()
        val main = launch<MainActivity>(nextActivityOf(MainActivity::class.java))
        assertEquals(listOf("101", "102", "104"), db.allbooks.map { it.id })
        assertEquals(3, main.shelfView!!.books.size)
    }

    @Test
    fun expiredSessionOpensLoginToReEnterPassword() {
        setData(app, "is_session_expired", "1")
        launch<SplashscreenActivity>()
        assertTrue(nextActivityOf(LoginActivity::class.java).hasExtra("session_expired"))
    }

    @Test
    fun unreachableServerOpensShelfOffline() {
        signIn()
        StandInServer.setReachable(false)
        launch<SplashscreenActivity>()
        val main = nextActivityOf(MainActivity::class.java)
        assertEquals("1", main.getStringExtra("offline"))
        assertEquals(3, launch<MainActivity>(main).shelfView!!.books.size)
    }
}
