/*
 * A plain holder that callers fill through the setters; unset text fields stay null and visitCount
 * stays 0.
 */
package model;

/**
 * One account row in the app's lists (followers, visitors, search results, requests ...).
 */
public class UserItem {
    private String userId;
    private String username;
    private String fullName;
    private String profilePicUrl;
    /**
     * Kept as text, matching the has_anonymous TEXT column in DatabaseHelper.
     */
    private String hasAnonymous;
    /**
     * Carries visitors.visit_count for visitor rows.
     */
    private int visitCount;
    private boolean isPrivate;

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

    public String getHasAnonymous() {
        return hasAnonymous;
    }

    public void setHasAnonymous(String hasAnonymous) {
        this.hasAnonymous = hasAnonymous;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
