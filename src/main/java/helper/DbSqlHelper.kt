/*
 * SQLite store of the user's books, in one table keyed by book id. Each row holds the server's
 * Book as JSON in data, beside path, password and current_counter columns. query rebuilds each
 * Book from the JSON and then overwrites those three properties from their columns, so the columns
 * win over whatever the JSON carries. addBook refreshes only the JSON of a known book, while
 * updateBook rewrites every column.
 */
package helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import model.Book

/**
 * The user's books. Each row keeps the server's book as JSON beside the fields that only this
 * device knows: the downloaded zip's path, the book's password and the offline-open counter.
 */
class DbSqlHelper(context: Context) : SQLiteOpenHelper(context, "edubook.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE books (id TEXT PRIMARY KEY, data TEXT, path TEXT, password TEXT, current_counter INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    val allbooks: ArrayList<Book>
        get() = query(null, null)

    fun getBookById(id: String): Book {
        // first() throws NoSuchElementException when no row has this id, so callers must know the
        // book is stored.
        return query("id = ?", arrayOf(id)).first()
    }

    fun getAllBooksId(): ArrayList<String?> {
        return ArrayList(allbooks.map { it.id })
    }

    /**
     * A book already stored takes the server's fields but keeps its local path, password and
     * counter.
     */
    fun addBook(book: Book) {
        val values = ContentValues()
        values.put("data", book.toJSON())
        // update returns the number of rows changed. 0 means the id is new, so the same values,
        // now with the id and the local fields added, are inserted; for a known id only data
        // changes.
        if (writableDatabase.update("books", values, "id = ?", arrayOf(book.id)) == 0) {
            values.put("id", book.id)
            values.put("path", book.path)
            values.put("password", book.password)
            values.put("current_counter", book.currentCounter)
            writableDatabase.insert("books", null, values)
        }
    }

    fun updateBook(book: Book) {
        val values = ContentValues()
        values.put("data", book.toJSON())
        values.put("path", book.path)
        values.put("password", book.password)
        values.put("current_counter", book.currentCounter)
        writableDatabase.update("books", values, "id = ?", arrayOf(book.id))
    }

    fun deleteBook(id: String?) {
        writableDatabase.delete("books", "id = ?", arrayOf(id))
    }

    fun truncateAllTables() {
        writableDatabase.delete("books", null, null)
    }

    private fun query(selection: String?, args: Array<String>?): ArrayList<Book> {
        val books = ArrayList<Book>()
        // Ordering by rowid returns books in insertion order; for example, ids inserted as 101,
        // 102, 104 come back in that order.
        readableDatabase.query("books", null, selection, args, null, null, "rowid").use { cursor ->
            while (cursor.moveToNext()) {
                val book = Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("data")), Book::class.java)
                book.path = cursor.getString(cursor.getColumnIndexOrThrow("path"))
                book.password = cursor.getString(cursor.getColumnIndexOrThrow("password"))
                // A NULL current_counter reads as 0.
                book.currentCounter = cursor.getInt(cursor.getColumnIndexOrThrow("current_counter"))
                books.add(book)
            }
        }
        return books
    }
}
