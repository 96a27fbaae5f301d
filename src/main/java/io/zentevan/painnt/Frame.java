package io.zentevan.painnt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame chosen for the result: id 0 ("None") means no frame. The id names the eight frame
 * pieces on the server ("<id>_tl.png" ...), url is the frame's preview thumbnail. Travels from the
 * preview screen to ProgressGrid and Done as the "frame" extra.
 */
public class Frame implements Parcelable {

    public int id;
    public String name;
    public String url;

    public Frame(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    protected Frame(Parcel in) {
        id = in.readInt();
        name = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Frame " + id + " " + name;
    }

    public static final Parcelable.Creator<Frame> CREATOR = new Parcelable.Creator<Frame>() {
        @Override
        public Frame createFromParcel(Parcel in) {
            return new Frame(in);
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    };
}
