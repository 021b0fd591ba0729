/*
 * Holds an activity's result code and optional Intent, with a readable toString and Parcel output.
 */
package activity.result

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import parcel.IndexedParcelableCreator

class ActivityResult(val resultCode: Int, val data: Intent?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun toString(): String = "ActivityResult{" +
            "resultCode=" +
            when (resultCode) {
                Activity.RESULT_OK -> "RESULT_OK"
                Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                else -> resultCode.toString()
            } +
            ", data=$data" +
            '}'


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // A 0/1 presence flag comes before the intent's fields, so a reader must take the code,
        // then the flag, and read the intent only when the flag is 1.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = IndexedParcelableCreator(10)
    }
}
