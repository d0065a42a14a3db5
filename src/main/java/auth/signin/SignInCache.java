/*
 * Reads the default signed-in Google account back out of a private shared preferences file. One
 * process-wide instance is created lazily, under a static lock, from the application context, and
 * each preference read is guarded by a separate per-instance lock. The lookup takes two reads: the
 * stored default account id picks the key "googleSignInAccount:<id>", and the JSON under that key
 * is parsed into an account.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
    private final SharedPreferences prefs;
    private static SignInCache instance;
    private final Lock prefsLock = new ReentrantLock();
    /**
     * Guards only the creation of the singleton, separately from prefsLock, which guards the
     * reads.
     */
    private static final Lock instanceLock = new ReentrantLock();

    /**
     * Builds a per-account key, so "googleSignInAccount" and "123" give "googleSignInAccount:123".
     */
    private static final String combineKey(String str, String accountId) {
        return str + ":" + accountId;
    }

    SignInCache(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The application context is kept instead of the caller's, so the singleton does
                // not hold on to an activity.
                instance = new SignInCache(context.getApplicationContext());
            }

            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Returns null when no default id is stored, when the id is empty, when no entry exists for
     * it, or when the entry fails to parse.
     */
    public GoogleSignInAccount getSignInAccount() {
        String str = getStringPref("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(str)) {
            str = combineKey("googleSignInAccount", str);
            str = getStringPref(str);
            if (str != null) {
                try {
                    GoogleSignInAccount account = GoogleSignInAccount.M(str);
                    return account;
                } catch (JSONException e) {
                    // an unparseable stored account is treated as absent
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the key is absent.
     */
    protected final String getStringPref(String str) {
        prefsLock.lock();

        String s;
        try {
            s = prefs.getString(str, (String) null);
        } finally {
            prefsLock.unlock();
        }

        return s;
    }
}
