/*
 * Bundles an IntentSender with an optional fill-in Intent and flag mask and values, and writes
 * them into a Parcel.
 */
package activity.result

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import parcel.IndexedParcelableCreator

class IntentSenderRequest(
    val intentSender: IntentSender, val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This write order is the layout a reader must follow; writeParcelable also accepts a null
        // fillInIntent.
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object {
        @JvmField
        val CREATOR = IndexedParcelableCreator(11)
    }
}
