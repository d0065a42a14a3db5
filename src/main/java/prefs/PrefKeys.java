/*
 * Most names here are keys into Prefs. Aliases are assigned the same string, so a value written
 * under one alias is read back under any other, and clearing one clears all. The product ids and
 * addresses further down are values, not keys.
 */
package prefs;

/**
 * Preference keys and fixed values. Names that denote one stored value share one key string.
 */
public final class PrefKeys {
    // Logged-in account id: owner_id of every database row
    public static final String USER_ID = "user_id";
    /**
     * All four aliases resolve to "user_id", the same value WebviewActivity writes from
     * ds_user_id.
     */
    public static final String USER_PK = USER_ID;
    public static final String OWNER_ID = USER_ID;
    public static final String accountId = USER_ID;
    public static final String STORED_ACCOUNT = USER_ID;

    public static final String USERNAME = "username";
    /**
     * Holds the username cookie value stored at sign-in.
     */
    public static final String USER_NAME = USERNAME;

    /**
     * Each profile field is a separate entry.
     */
    public static final String FULL_NAME = "full_name";
    public static final String PROFILE_PIC_URL = "profile_pic_url";
    public static final String POST_COUNT = "post_count";
    public static final String FOLLOWER_COUNT = "follower_count";
    public static final String FOLLOWING_COUNT = "following_count";

    // Stored login session
    public static final String SESSION = "session";
    /**
     * The raw cookie string from WebviewActivity, which ApiClient sends as the Cookie header;
     * AUTH_TOKEN and SAVED_LOGIN read the same string.
     */
    public static final String SESSION_DATA = SESSION;
    public static final String SAVED_LOGIN = SESSION;
    public static final String AUTH_TOKEN = SESSION;

    // This session is a guest (not the remote guest-login switch)
    public static final String GUEST_MODE = "guest_mode";

    // Premium flag and the verified product id
    public static final String IS_PREMIUM = "is_premium";
    /**
     * Four names for one boolean, so setting any of them grants or removes all four.
     */
    public static final String PREMIUM = IS_PREMIUM;
    public static final String IS_SUBSCRIBED = IS_PREMIUM;
    public static final String UNLOCKED_VIEWERS = IS_PREMIUM;
    /**
     * STATUS is a key here, while STATUS_ACTIVE below is a product id value; the two must not be
     * swapped.
     */
    public static final String PURCHASED_SKU = "purchased_sku";
    public static final String ACTIVE_PRODUCT = PURCHASED_SKU;
    public static final String CURRENT_PLAN = PURCHASED_SKU;
    public static final String STATUS = PURCHASED_SKU;

    // Feature that led to a purchase
    public static final String PURCHASE_FROM = "purchase_from";
    /**
     * VIEW_SOURCE and VERIFY_ORIGIN read and write the same purchase_from entry.
     */
    public static final String VIEW_SOURCE = PURCHASE_FROM;
    public static final String VERIFY_ORIGIN = PURCHASE_FROM;

    // Set after the user was sent to the store listing to rate; not premium
    public static final String PREMIUM_ACTIVE = "rate_unlocked";

    // Remote-config values
    public static final String MISAFIR_GIRISI = "misafirGirisi";
    /**
     * The key strings here name remote values, so each alias group reads one entry.
     */
    public static final String GUEST_LOGIN = MISAFIR_GIRISI;
    public static final String GUEST_LOGIN_ENABLED = MISAFIR_GIRISI;
    public static final String TEST_USER_ID = "appTestId";
    public static final String TEST_ID = TEST_USER_ID;
    public static final String APP_TEST_ID = TEST_USER_ID;
    public static final String AJAX_NUM = "intAjaxNum";
    public static final String AJAX_INTERVAL = AJAX_NUM;
    public static final String INT_AJAX_NUM = AJAX_NUM;
    public static final String RATE_APP_ENABLED = "appOyverAcik";
    public static final String APP_OPEN = RATE_APP_ENABLED;
    public static final String APP_OYVER_ACIK = RATE_APP_ENABLED;
    public static final String CONTROLLER_ONLINE = "appBakmaOnline";
    public static final String APP_BAKMA_ONLINE = CONTROLLER_ONLINE;
    public static final String SUBSCRIPTION_ON_START = "subOnStart";
    public static final String CHECK_CRASH_ENABLED = "checkCrashEnabled";
    // The rate-to-unlock switch that ViewersAdapter reads
    public static final String BLOCKERS_ENABLED = RATE_APP_ENABLED;

    // Sync state
    public static final String FIRST_SYNC = "first_sync";
    public static final String FIRST_SYNC_TIME = "first_sync_time";
    public static final String LAST_SYNC_TIME = "last_sync_time";
    public static final String SYNC_RUNNING = "sync_running";
    public static final String SYNC_PENDING = "sync_pending";
    public static final String RANDOM_COUNTS_SET = "random_counts_set";
    public static final String RANDOM_FOLLOWER_COUNT = "random_follower_count";
    public static final String RANDOM_FOLLOWING_COUNT = "random_following_count";

    // Displayed plan prices
    public static final String PRICE_WEEKLY = "price_weekly";
    /**
     * Each price key pairs with the product id of the same position below: FIRST with weekly,
     * SECOND with monthly, THIRD with three months.
     */
    public static final String FIRST_SKU_PRICE = PRICE_WEEKLY;
    public static final String PRICE_MONTHLY = "price_monthly";
    public static final String SECOND_SKU_PRICE = PRICE_MONTHLY;
    public static final String PRICE_THREE_MONTHS = "price_three_months";
    public static final String THIRD_SKU_PRICE = PRICE_THREE_MONTHS;
    public static final String PRICE_CURRENCY = "price_currency";
    public static final String PRICE_DETAIL = "price_detail";
    public static final String WEEK_NAME = "week_name";
    public static final String MONTH_NAME = "month_name";
    public static final String THREE_MONTHS_NAME = "three_months_name";

    public static final String TERMS_ACCEPTED = "terms_accepted";
    public static final String SKIP_TO_MAIN = "skip_to_main";
    public static final String RESTRICTED = "restricted";
    public static final String LOAD_FROM_PROFILE = "load_from_profile";
    public static final String USE_LOCAL_DATA = "use_local_data";
    public static final String API_KEY = "api_key";
    // How many followers the teaser list and the seeded blockers show: the random count MainActivity sets
    public static final String FETCH_LIMIT = RANDOM_FOLLOWER_COUNT;
    public static final String ACCOUNT_INDEX = "account_index";
    public static final String HAS_EXTRAS = "has_extras";
    public static final String NOTIFICATION_FLAG = "notification_flag";

    // Product ids (values, not keys)
    public static final String FIRST_SKU = "xreport_weekly";
    public static final String PRODUCT_WEEKLY = FIRST_SKU;
    public static final String PLAN_WEEK = FIRST_SKU;
    public static final String SECOND_SKU = "xreport_monthly";
    public static final String PRODUCT_MONTHLY = SECOND_SKU;
    public static final String PLAN_MONTH = SECOND_SKU;
    public static final String THIRD_SKU = "xreport_three_months";
    public static final String PRODUCT_THREE_MONTHS = THIRD_SKU;
    public static final String PLAN_THREE_MONTHS = THIRD_SKU;
    public static final String PREMIUM_SKU = THIRD_SKU;
    public static final String VERIFY_MODE = THIRD_SKU;
    public static final String STATUS_ACTIVE = THIRD_SKU;

    // Store licence key: none is made
    public static final String BILLING_KEY = "";

    // Pages and addresses (values, not keys)
    public static final String PRIVACY_URL = "https://example.com/privacy";
    public static final String POLICY_LINK = PRIVACY_URL;
    public static final String TERMS_URL = "https://example.com/terms";
    public static final String TERMS_LINK = TERMS_URL;
    public static final String FEEDBACK_PAGE = "https://example.com/feedback";
    public static final String WEB_DIALOG_URL = "https://example.com/subscription";
    public static final String SUPPORT_EMAIL = "support@example.com";
}
