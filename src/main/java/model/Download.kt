/*
 * Tracks a transfer's progress and sizes and passes them between Android components as a
 * Parcelable. The parcel constructor and writeToParcel must read and write the same fields in the
 * same order.
 */
package model

import android.os.Parcel
import android.os.Parcelable

class Download : Parcelable {

    var transferId: Int = 0
    var progress: Int = 0
    var currentFileSize: Double = 0.toDouble()
    var totalFileSize: Int = 0
    var bookId: String? = null
    var book: Book? = null

    constructor() {}

    /**
     * Reads in the order writeToParcel wrote, so reordering either side shifts every later value.
     */
    private constructor(`in`: Parcel) {
        this.transferId = `in`.readInt()
        this.progress = `in`.readInt()
        this.currentFileSize = `in`.readDouble()
        this.totalFileSize = `in`.readInt()
        // Book is not restored here, so a recreated Download has a null book until it is set
        // again.
        this.bookId = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    // The book itself is not written to the parcel, only its id
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.transferId)
        dest.writeInt(this.progress)
        dest.writeDouble(this.currentFileSize)
        dest.writeInt(this.totalFileSize)
        dest.writeString(this.bookId)
    }

    /**
     * The companion is named CREATOR so Android finds it as the static field the Parcelable
     * contract requires.
     */
    companion object CREATOR : Parcelable.Creator<Download> {
        override fun createFromParcel(source: Parcel): Download {
            return Download(source)
        }

        override fun newArray(size: Int): Array<Download?> {
            return arrayOfNulls(size)
        }
    }
}
