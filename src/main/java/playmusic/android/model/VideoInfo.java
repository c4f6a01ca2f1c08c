/*
 * Video feed entry with counts, duration, rating data, links, channel id and a status code, made
 * Parcelable so it can pass between Android components. writeToParcel and the CREATOR's
 * readFromParcel handle the same fields in the same order, so adding or moving a field means
 * changing both in step. Equality goes by the inherited id, and status is tested through isPrimary
 * and isSecondary.
 */
package playmusic.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class VideoInfo extends FeedEntry implements Parcelable{
	public String videoId;
	public int viewCount;
	public int favoriteCount;
	public int durationSeconds;
	public int likeCount;
	public int dislikeCount;
	public boolean rateAllowed;
	public String relatedLinkUrl;
	public String uploaderLinkUrl;
	public String uploaderVideoLinkUrl;
	public String channelId;
	/**
	 * Holds one of the STATUS_ constants; only PRIMARY and SECONDARY have test methods.
	 */
	public int status;
	public final static int STATUS_NONE = 0;
	public final static int STATUS_PRIMARY = 1;
	public final static int STATUS_SECONDARY = 2;
	public final static int STATUS_TERTIARY = 3;
	
	/**
	 * Fixed sample values; id stays null, so the sample equals no VideoInfo, not even a second
	 * sample, and duration and status stay 0.
	 */
	public static VideoInfo sampleVideo(){
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.videoId = "0eBpvrNls2U";
		videoInfo.thumbnailUrl = "http://i.ytimg.com/vi/0eBpvrNls2U/default.jpg";
		videoInfo.title = "アニメイク その２(AKB映像センター) / AKB48[公式]";
		videoInfo.viewCount = 301;
		videoInfo.author = "AKB48";
		videoInfo.rateAllowed = false;
		return videoInfo;
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof VideoInfo) {
			VideoInfo v = (VideoInfo) o;
			// Compares the inherited id, not videoId, and gives false when the other id is null.
			return v.id != null && v.id.equals(this.id);
		}
		return false;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(thumbnailUrl);
		dest.writeString(description);
		// Null dates travel as -1; the reader turns any negative value back into null, so a date
		// before 1970 also arrives as null.
		dest.writeLong(publishedDate != null ? publishedDate.getTime() : -1);
		dest.writeLong(updatedDate != null ? updatedDate.getTime() : -1);
		dest.writeString(videoId);
		dest.writeInt(viewCount);
		dest.writeInt(favoriteCount);
		dest.writeInt(durationSeconds);
		// The boolean travels as 1 or 0.
		dest.writeInt(rateAllowed ? 1 : 0);
		dest.writeInt(likeCount);
		dest.writeInt(dislikeCount);
		dest.writeString(relatedLinkUrl);
		dest.writeString(uploaderLinkUrl);
		dest.writeString(uploaderVideoLinkUrl);
		dest.writeString(channelId);
		dest.writeInt(status);
	}
	
    /**
     * Always builds a plain VideoInfo, so a subclass instance comes back as VideoInfo without its
     * own fields.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }
    
		@Override
		public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }

        // Must read in exactly the order writeToParcel writes; one mismatch shifts every later
        // field.
        public VideoInfo readFromParcel(Parcel in) {
    		VideoInfo videoInfo = new VideoInfo();
    		videoInfo.id = in.readString();
    		videoInfo.title = in.readString();
    		videoInfo.author = in.readString();
    		videoInfo.thumbnailUrl = in.readString();
    		videoInfo.description = in.readString();
    		long publishedDate = in.readLong();
    		videoInfo.publishedDate = publishedDate >= 0 ? new Date(publishedDate) : null;
    		long updatedDate = in.readLong();
    		videoInfo.updatedDate = updatedDate >= 0 ? new Date(updatedDate) : null;
    		videoInfo.videoId = in.readString();
    		videoInfo.viewCount = in.readInt();
    		videoInfo.favoriteCount = in.readInt();
    		videoInfo.durationSeconds = in.readInt();
    		videoInfo.rateAllowed = in.readInt() == 1;
    		videoInfo.likeCount = in.readInt();
    		videoInfo.dislikeCount = in.readInt();
    		videoInfo.relatedLinkUrl = in.readString();
    		videoInfo.uploaderLinkUrl = in.readString();
    		videoInfo.uploaderVideoLinkUrl = in.readString();
    		videoInfo.channelId = in.readString();
    		videoInfo.status = in.readInt();
    		return videoInfo;
        }
    };

    public boolean isSecondary() {
    	return this.status == STATUS_SECONDARY;
    }
    public boolean isPrimary() {
    	return this.status == STATUS_PRIMARY;
    }
}
