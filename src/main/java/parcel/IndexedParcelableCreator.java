/*
 * Parcelable.Creator shared by several classes; the index picks which class a parcel is read back
 * into, in the same field order that class writes: 10 for ActivityResult, 11 for
 * IntentSenderRequest.
 */
package parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import activity.result.ActivityResult;
import activity.result.IntentSenderRequest;

/**
 * The index is fixed at construction and picks the branch in both createFromParcel and newArray,
 * so one instance only ever reads back one class.
 */
public final class IndexedParcelableCreator implements Parcelable.Creator<Parcelable> {
    public final int index;

    public IndexedParcelableCreator(int index) {
        this.index = index;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Parcelable createFromParcel(Parcel source) {
        switch (index) {
            case 10: {
                int resultCode = source.readInt();
                // The presence flag says whether the intent's fields follow.
                Intent data = source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source);
                return new ActivityResult(resultCode, data);
            }
            case 11: {
                // This class's own loader is handed to readParcelable so that the nested
                // IntentSender and Intent classes can be resolved while reading.
                ClassLoader loader = IndexedParcelableCreator.class.getClassLoader();
                IntentSender sender;
                Intent fillIn;
                // From API 33 the typed readParcelable overload is used; older releases only have
                // the untyped overload, which is deprecated, hence the suppression on the method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    sender = source.readParcelable(loader, IntentSender.class);
                    fillIn = source.readParcelable(loader, Intent.class);
                } else {
                    sender = source.readParcelable(loader);
                    fillIn = source.readParcelable(loader);
                }
                // Java evaluates arguments left to right, so the first readInt becomes the flags
                // mask and the second the flags values, matching the order the class writes them
                // (3 and 5 come back in that order).
                return new IntentSenderRequest(sender, fillIn, source.readInt(), source.readInt());
            }
            default:
                throw new IllegalArgumentException("Unknown parcelable index " + index);
        }
    }

    @Override
    public Parcelable[] newArray(int size) {
        // Any index other than 10, including an unknown one, gets an IntentSenderRequest array
        // here rather than the exception createFromParcel throws.
        return index == 10 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
