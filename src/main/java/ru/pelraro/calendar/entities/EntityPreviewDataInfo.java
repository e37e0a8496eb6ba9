/*
 * An immutable, parcelable description of an entity to preview: a uid, a type string and two day
 * times in milliseconds. Instances are made only through InfoBuilder, whose constructor requires
 * the uid and type, while the two times are optional and default to 0. CREATOR rebuilds an
 * instance from a Parcel by feeding the values back through the same builder, in the order
 * writeToParcel wrote them.
 */
package ru.pelraro.calendar.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class EntityPreviewDataInfo implements Parcelable{
    public static final class InfoBuilder{
        private final String sUid;
        private long sBlockDayInMillis;
        private long sEndDayInMillis;
        private final String mTypeString;

        /**
         * The uid and type are fixed when the builder is created; the two day setters may be
         * called in any order or skipped.
         */
        public InfoBuilder(String aUid, String aTypeString) {
            this.mTypeString = aTypeString;
            this.sUid = aUid;
        }

        public InfoBuilder useBlockDayInMillis(long blockDayInMillis) {
            this.sBlockDayInMillis = blockDayInMillis;
            return this;
        }

        public InfoBuilder useEndDayInMillis(long endDayInMillis) {
            this.sEndDayInMillis = endDayInMillis;
            return this;
        }

        /**
         * Each build call creates a new instance from the builder's current values.
         */
        public EntityPreviewDataInfo build() {
            return new EntityPreviewDataInfo(this);
        }
    }

    private final String mUid;
    private final long mBlockDayInMillis;
    private final long mEndDayInMillis;
    private final String mTypeString;

    private EntityPreviewDataInfo(InfoBuilder builder){
        this.mUid = builder.sUid;
        this.mBlockDayInMillis = builder.sBlockDayInMillis;
        this.mEndDayInMillis = builder.sEndDayInMillis;
        this.mTypeString = builder.mTypeString;
    }

    public String getUid() {
        return mUid;
    }

    public String getTypeString() {
        return mTypeString;
    }

    public long getBlockDayInMillis() {
        return mBlockDayInMillis;
    }

    public long getEndDayInMillis() {
        return mEndDayInMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is uid, type, block day, end day, and createFromParcel reads in exactly this
     * order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUid);
        parcel.writeString(mTypeString);
        parcel.writeLong(mBlockDayInMillis);
        parcel.writeLong(mEndDayInMillis);
    }

    public static Parcelable.Creator<EntityPreviewDataInfo> CREATOR = new Parcelable.Creator<EntityPreviewDataInfo>() {

        @Override
        public EntityPreviewDataInfo createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the first readString becomes the uid and
            // the second the type string, matching the write order. Swapping them would mix up the
            // two fields.
            InfoBuilder builder = new InfoBuilder(parcel.readString(), parcel.readString())
                    .useBlockDayInMillis(parcel.readLong())
                    .useEndDayInMillis(parcel.readLong());

            return builder.build();
        }

        @Override
        public EntityPreviewDataInfo[] newArray(int i) {
            return new EntityPreviewDataInfo[i];
        }
    };
}
