/*
 * Saves a view's state together with a map of named Bundles, so callers can store several Bundles
 * under string keys alongside the parent saved state. writeToParcel writes the parent state, the
 * entry count, the keys and then the Bundles, and the private parcel constructor reads them back
 * in that same order through CREATOR.
 */
package app.state;

import androidx.collection.SimpleArrayMap;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ExtendableSavedState extends androidx.customview.view.AbsSavedState {

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states
                + "}";
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader classLoader) {
                    return new ExtendableSavedState(in, classLoader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
    /**
     * Keys are expected to be Strings and values Bundles; writeToParcel casts each entry, so any
     * other type fails there.
     */
    public final SimpleArrayMap states;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        int size = states.size();
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // The keys and Bundle arrays share indexes, so on reading entry i is rebuilt from keys[i]
        // and states[i].
        for (int i = 0; i < size; i++) {
            keys[i] = (String) this.states.keyAt(i);
            states[i] = (Bundle) this.states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(states, 0);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap();
    }

    /**
     * Reads must follow writeToParcel's order exactly; loader is null when the single-argument
     * createFromParcel is used.
     */
    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        int size = in.readInt();
        String[] keys = new String[size];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap(size);
        for (int i = 0; i < size; i++) this.states.put(keys[i], states[i]);
    }
}
