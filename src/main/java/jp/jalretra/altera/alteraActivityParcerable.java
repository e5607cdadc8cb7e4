/*
 * A Parcelable that carries one int request code, stored under the key KEY. writeToParcel and the
 * Parcel constructor must read and write fields in the same order.
 */
package jp.jalretra.altera;

import android.os.Parcel;
import android.os.Parcelable;

class alteraActivityParcerable implements Parcelable {
    public static final String KEY = "alteraActivityParcerable";

    public int activityRequestCode_=0;
    public alteraActivityParcerable(){}
    private alteraActivityParcerable(Parcel in) {
        activityRequestCode_=in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(activityRequestCode_);
    }

    /**
     * Framework hook that rebuilds instances from a Parcel through the private constructor.
     */
    public static final Creator<alteraActivityParcerable> CREATOR = new Creator<alteraActivityParcerable>() {
        @Override
        public alteraActivityParcerable createFromParcel(Parcel in) {
            return new alteraActivityParcerable(in);
        }

        @Override
        public alteraActivityParcerable[] newArray(int size) {
            return new alteraActivityParcerable[size];
        }
    };

}
