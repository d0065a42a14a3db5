/*
 * A plain holder. Tray entries fill the user fields, story items fill the media fields, and fields
 * a use doesn't set stay null or 0.
 */
package model;

/**
 * A story tray entry (whose story it is) or one story item (type "1" image, "2" video).
 */
public class StoryModel {
    private String userId;
    private String username;
    private String fullName;
    private String profilePicUrl;
    private String storyId;
    private String imageUrl;
    private String videoUrl;
    /**
     * A String, so compare it with equals against "1" or "2", not ==.
     */
    private String type;
    /**
     * 0 until set, including for images.
     */
    private int videoDuration;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }
}
