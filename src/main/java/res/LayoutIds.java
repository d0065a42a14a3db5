/*
 * Maps the layout names the code uses onto generated R.layout ids, one field per name, so each
 * layout can be looked up through this class. Every field simply copies one R constant, and no
 * layout is chosen at run time.
 */
package res;

import com.fenvevik.xreport.R;

/** The app's layouts under the names the code uses (twin names share one resource). */
public final class LayoutIds {
    public static final int activity_abonelik = R.layout.activity_abonelik;
    public static final int activity_acilis = R.layout.activity_acilis;
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_misafir = R.layout.activity_misafir;
    public static final int activity_profil = R.layout.activity_profil;
    public static final int fragment_blocklist = R.layout.fragment_blocklist;
    public static final int fragment_download = R.layout.fragment_download;
    public static final int fragment_followerlist = R.layout.fragment_followerlist;
    public static final int fragment_lost_followers = R.layout.fragment_lost_followers;
    public static final int fragment_mutual_follows = R.layout.fragment_mutual_follows;
    public static final int fragment_period = R.layout.fragment_period;
    public static final int fragment_search = R.layout.fragment_search;
    public static final int fragment_users_search = R.layout.fragment_users_search;
    public static final int fragment_video = R.layout.fragment_video;
    /**
     * ITEM_USER and itemUser both resolve to R.layout.item_user, so code using either name
     * inflates the same row layout. Renaming that resource means updating both fields.
     */
    public static final int ITEM_USER = R.layout.item_user;
    public static final int itemMedia = R.layout.item_media;
    public static final int itemQuality = R.layout.item_quality;
    public static final int itemStory = R.layout.item_story;
    public static final int itemUser = R.layout.item_user;
    public static final int storyMediaFragment = R.layout.story_media_fragment;
    public static final int userListFragment = R.layout.user_list_fragment;
    public static final int video_dialog_layout = R.layout.video_dialog_layout;
    public static final int webview_dialog_layout = R.layout.webview_dialog_layout;
}
