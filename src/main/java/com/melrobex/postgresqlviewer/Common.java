/*
 * Static helpers shared by the activities. They read the "settings" preferences to apply theme,
 * locale, font, font scale and keep-screen flags, encrypt and decrypt strings with AES, highlight
 * SQL keywords and offer space-separated autocomplete in query editors, escape quotes for SQL, and
 * load ads depending on a stored reward time. Static fields hold state that every caller shares:
 * the keyword sets that loadAssets fills once and applySyntax reads, the typeface that applyFont
 * caches and getString uses, and the last toast shown. loadAssets must run before applySyntax, or
 * no keyword is highlighted. applyFont(Activity) must run before getString, or dialog text keeps
 * the default face.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class Common {
    /**
     * Its bytes become the AES key in generateKey, so their count must be a valid AES key length
     * (16, 24 or 32), or Cipher.init fails.
     */
    static String secret = "CHANGE_ME_KEY_16";
    /**
     * encrypt and decrypt both read this field, so values stored under one setting can be read
     * back only while it stays the same; ECB mode needs no IV to be stored with the ciphertext.
     */
    static String transformation = "AES/ECB/PKCS5Padding";
    /**
     * Each keyword is stored both as written and lower-cased.
     */
    static TreeSet<String> reservedWords = new TreeSet<>();
    /**
     * Compares with CASE_INSENSITIVE_ORDER, so "SELECT", "select" and "Select" all match one entry
     * when highlighting.
     */
    static TreeSet<String> reservedWordsIgnoreCase = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static TreeSet<String> autoCompleteWords = new TreeSet<>();
    /**
     * Matches runs of letters, digits and underscore, so "order_by" is checked as a single word
     * and punctuation splits words.
     */
    static Pattern splitPattern = Pattern.compile("\\w+");
    /**
     * Set only after keywords.txt is read without error, so a failed read is retried on the next
     * loadAssets call.
     */
    static boolean loaded = false;
    /**
     * applyFont sets this, and getString compares it by identity with Typeface.DEFAULT to decide
     * whether to wrap text in a typeface span.
     */
    static Typeface fontCache = Typeface.DEFAULT;
    static int touchListener = 0;
    /**
     * themed is set only by applyTheme(Application); clearTask reads it.
     */
    static boolean autoComplete = true, binaryHex = true, reloadActivity = false, monospaceFont = false, shareBookmarks = false, allowEmptyPassword = false, themed = false;
    /**
     * Holds the last toast so the next call can cancel it, which keeps only one message on screen.
     */
    static Toast toast;

    /**
     * Reads a single color attribute from the activity theme and returns 0 when the attribute has
     * no color; the TypedArray is recycled before returning.
     */
    public static int getThemeColor(Activity a, int id) {
        TypedArray t = a.obtainStyledAttributes(new TypedValue().data, new int[]{id});
        int c = t.getColor(0, 0);
        t.recycle();
        return c;
    }

    /**
     * 0 forces light, 1 forces dark, and 2 follows the system on Android 10 and later but follows
     * battery saver on older versions; any other value leaves the night mode unchanged.
     */
    public static void applyTheme(int scheme) {
        switch (scheme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
        }
    }

    /**
     * Marks the process as themed for clearTask, then applies the THEME preference, which defaults
     * to 0 (light).
     */
    public static void applyTheme(Application a) {
        themed = true;
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        applyTheme(prefs.getInt("THEME", 0));
    }

    /**
     * 0 passes an empty list, so the app follows the system locale; 1 and 2 pin US English or
     * Korean; other values change nothing.
     */
    public static void applyLocale(int locale) {
        switch (locale) {
            case 0:
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
                break;
            case 1:
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en-US"));
                break;
            case 2:
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("ko-KR"));
                break;
        }
    }

    public static void applyLocale(Application a) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        applyLocale(prefs.getInt("LOCALE", 0));
    }

    /**
     * When themed is still false, applyTheme(Application) has not run in this process, so the task
     * is cleared and MainActivity starts as a new task, while the calling activity finishes.
     */
    public static void clearTask(Activity a) {
        if (!themed) {
            Intent intent = new Intent(a.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
            a.finish();
        }
    }

    /**
     * SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
     */
    public static void applyIM(Activity a) {
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        clearScrollFlags(a);
    }

    /**
     * The key bytes come from String.getBytes() with the platform default charset, so the key
     * depends on that charset for any non-ASCII characters.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        return new SecretKeySpec(Common.secret.getBytes(), "AES");
    }

    /**
     * The UTF-8 plaintext is encrypted and the result Base64-encoded with DEFAULT flags, which
     * adds line breaks; decrypt reverses exactly these steps.
     */
    public static String encrypt(String raw, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(Common.transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * Expects output from encrypt with the same key; a wrong key or corrupted text usually throws
     * BadPaddingException instead of returning garbage.
     */
    public static String decrypt(String encrypted, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(Common.transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Hides the keyboard first so it does not cover the snackbar; any failure, such as a view with
     * no window, is only logged.
     */
    public static void snackbar(Context ctx, String s, View v) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            Snackbar snackbar = Snackbar.make(v, s, Snackbar.LENGTH_LONG);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the previous toast and uses the application context, so a long message does not stay
     * on screen after a newer one replaces it.
     */
    public static void toast(Activity a, String s) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(a.getApplicationContext(), s, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows a one-button message dialog with the button tinted in the accent color; returns null
     * instead of throwing when building or showing fails.
     */
    public static AlertDialog toastl(Activity a, String s) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(a).setMessage(s);
            builder.setPositiveButton(getString(a.getString(R.string.ok)), null);
            int color = getThemeColor(a, android.R.attr.colorAccent);
            dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dialog;
    }

    /**
     * Runs only until one load succeeds. Each line of keywords.txt longer than one character goes
     * into the three keyword sets, and single-character lines are skipped. For example, the line
     * "Select" adds "Select" and "select" to reservedWords and one case-insensitive entry to
     * reservedWordsIgnoreCase.
     */
    static void loadAssets(Activity a) {
        if (!loaded) {
            try {
                AssetManager manager = a.getAssets();
                InputStream inputStream = manager.open("keywords.txt");
                String result = IOUtils.toString(new InputStreamReader(inputStream));
                inputStream.close();
                String[] words = result.split("\\r?\\n");
                for (String word : words) {
                    if (word.length() > 1) {
                        reservedWords.add(word);
                        reservedWords.add(word.toLowerCase());
                        reservedWordsIgnoreCase.add(word);
                    }
                }
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Highlights keywords in the accent color on every edit. When autoComplete is on, editText
     * must be a MultiAutoCompleteTextView, or the cast below throws.
     */
    public static void applySyntax(Activity a, EditText editText) {
        int color = getThemeColor(a, android.R.attr.colorAccent);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Removes every ForegroundColorSpan, not only those this watcher added, so words
                // that are no longer keywords lose their color.
                ForegroundColorSpan[] fcsarray = editable.getSpans(0, text.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan fcs : fcsarray) {
                    editable.removeSpan(fcs);
                }
                Matcher matcher = splitPattern.matcher(text);
                while (matcher.find()) {
                    String word = matcher.group();
                    // In "select id from t", the words "select" and "from" are colored if
                    // keywords.txt lists them; "id" and "t" are not.
                    if (reservedWordsIgnoreCase.contains(word)) {
                        editable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        if (autoComplete) {
            MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) editText;
            // Suggestions come from a snapshot of autoCompleteWords taken now, so words added
            // later do not appear in this editor.
            textView.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(autoCompleteWords)));
            textView.setTokenizer(new SpaceTokenizer());
        }
        if (Common.monospaceFont) {
            editText.setTypeface(Typeface.MONOSPACE);
        }
    }

    /**
     * Tints the negative and positive buttons, plus the neutral one only when requested; the
     * dialog must already be shown, because getButton returns buttons only after that.
     */
    static void setDialogButtonColor(AlertDialog dialog, Activity a, boolean neutral) {
        int color = getThemeColor(a, android.R.attr.colorAccent);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        if (neutral)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color);
    }

    /**
     * Back cancels the dialog but a touch outside does not, and cancelling calls mysql_cancel on a
     * new thread so the main thread never waits on it.
     */
    static void setDialogCancelable(ProgressDialog progressDialog, MySQL mysql) {
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(dialog -> {
            Thread t = new Thread(() -> mysql.mysql_cancel());
            t.start();
        });
    }

    static String getDate(Activity a) {
        // Formats the current date and time in medium style for the first locale of the activity
        // configuration.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, a.getResources().getConfiguration().getLocales().get(0)).format(new Date());
    }

    /**
     * Applies the FONT style to the activity theme and caches the matching typeface for getString;
     * value 0 or an unknown value leaves the theme as it is. Callers such as DatabaseActivity call
     * it before super.onCreate so that views are inflated with the style.
     */
    static void applyFont(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        switch (prefs.getInt("FONT", 0)) {
            case 0:
                fontCache = Typeface.DEFAULT;
                break;
            case 1:
                a.getTheme().applyStyle(R.style.Ubuntu, true);
                fontCache = ResourcesCompat.getFont(a, R.font.ubuntu_medium);
                break;
            case 2:
                a.getTheme().applyStyle(R.style.OpenSans, true);
                fontCache = ResourcesCompat.getFont(a, R.font.opensans_medium);
                break;
            case 3:
                a.getTheme().applyStyle(R.style.SourceSansPro, true);
                fontCache = ResourcesCompat.getFont(a, R.font.sourcesanspro);
                break;
            case 4:
                a.getTheme().applyStyle(R.style.SourceSans3, true);
                fontCache = ResourcesCompat.getFont(a, R.font.sourcesans3_medium);
                break;
            case 5:
                a.getTheme().applyStyle(R.style.SeoulHangang, true);
                fontCache = ResourcesCompat.getFont(a, R.font.seoulhangang_medium);
                break;
        }
    }

    /**
     * Plain text comes back unchanged when no custom font is cached; otherwise
     * SettingsActivity.applyTypeface wraps it with the cached face, as used for dialog button
     * labels.
     */
    static SpannableString getString(String s) {
        if (fontCache == Typeface.DEFAULT)
            return new SpannableString(s);
        else
            return SettingsActivity.applyTypeface(s, fontCache);
    }

    /**
     * Sets the chip's typeface directly from the same FONT preference; value 0 keeps the chip's
     * own font. Resources.getFont needs API level 26 or later.
     */
    static void applyFont(Activity a, Chip chip) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        switch (prefs.getInt("FONT", 0)) {
            case 0:
                break;
            case 1:
                chip.setTypeface(a.getResources().getFont(R.font.ubuntu));
                break;
            case 2:
                chip.setTypeface(a.getResources().getFont(R.font.opensans));
                break;
            case 3:
                chip.setTypeface(a.getResources().getFont(R.font.sourcesanspro));
                break;
            case 4:
                chip.setTypeface(a.getResources().getFont(R.font.sourcesans3));
                break;
            case 5:
                chip.setTypeface(a.getResources().getFont(R.font.seoulhangang));
                break;
        }
    }

    /**
     * Maps NSCALE values 1 to 5 onto font scales from 0.85 to 1.3 in a copied configuration, for
     * use in attachBaseContext. Value 0 or any unknown value returns newBase unchanged, so the
     * system font scale applies.
     */
    static Context applyScale(Context newBase) {
        Context context = null;
        SharedPreferences prefs = newBase.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Float fontScale = null;
        switch (prefs.getInt("NSCALE", 0)) {
            case 1:
                fontScale = 0.85f;
                break;
            case 2:
                fontScale = 1.0f;
                break;
            case 3:
                fontScale = 1.075f;
                break;
            case 4:
                fontScale = 1.15f;
                break;
            case 5:
                fontScale = 1.3f;
                break;
        }
        if (fontScale != null) {
            Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            configuration.fontScale = fontScale;
            context = newBase.createConfigurationContext(configuration);
        } else
            context = newBase;
        return context;
    }

    /**
     * Doubles each double quote for use inside a quoted identifier, for example my"tab becomes
     * my""tab; null input returns null.
     */
    static String escapeIdentifier(String ident) {
        if (ident == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ident.length(); i++) {
            char c = ident.charAt(i);
            if (c == '"')
                sb.append("\"\"");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Doubles each single quote for use inside a string literal, for example it's becomes it''s;
     * null input returns null.
     */
    static String escapeLiteral(String lit) {
        if (lit == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lit.length(); i++) {
            char c = lit.charAt(i);
            if (c == '\'')
                sb.append("''");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Doubles both quote kinds, for example a"b'c becomes a""b''c; null stays null because
     * escapeLiteral passes it through.
     */
    static String escapeString(String str) {
        return escapeLiteral(escapeIdentifier(str));
    }

    /**
     * Parses the text as a private key with no public key. It returns true only when JSch loads
     * the key and reports it as encrypted; any parse failure or OutOfMemoryError gives false.
     */
    static boolean isEncrypted(String str) {
        JSch jsch = new JSch();
        try {
            KeyPair keyPair = KeyPair.load(jsch, str.getBytes(), null);
            return keyPair.isEncrypted();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On television UI mode only, sets the card's app bar scroll flags to 0 so it stays fixed
     * while content scrolls. A missing card view or other layout params are caught and only
     * logged.
     */
    static void clearScrollFlags(Activity a) {
        try {
            UiModeManager uiModeManager = (UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                MaterialCardView cardView = a.findViewById(R.id.cardview);
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) cardView.getLayoutParams();
                layoutParams.setScrollFlags(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last argument is false only when WIFI_ONLY is 1 and Wi-Fi is not connected. Errors are
     * written into res, and the result is true exactly when res stays empty, so a caller passing a
     * non-empty res always gets false.
     */
    static boolean ping(Activity a, StringBuffer res, MySQL mysql) {
        try {
            SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
            mysql.mysql_ping(a, res, prefs.getInt("WIFI_ONLY", 0) != 1 || SettingsActivity.isWiFiConnected(a.getApplicationContext()));
        } catch (Exception e) {
            res.append(e.getMessage());
            e.printStackTrace();
        }
        return res.length() == 0;
    }

    static void applyKeepScreen(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        applyKeepScreen(a, prefs.getBoolean("KEEP_SCREEN", false));
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity window only.
     */
    static void applyKeepScreen(Activity a, Boolean sets) {
        if (sets)
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * REWARD_TIME is compared with Instant epoch seconds in applyRewardTime, and 0 when unset
     * means ads show.
     */
    static long getRewardTime(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long time = prefs.getLong("REWARD_TIME", 0);
        return time;
    }

    /**
     * commit writes synchronously, so the new time is saved before this method returns.
     */
    static void setRewardTime(Activity a, long time) {
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("REWARD_TIME", time);
        editor.commit();
    }

    /**
     * Hides the banner while the current epoch second is before the stored reward time; otherwise
     * it loads an ad.
     */
    static void applyRewardTime(Activity a, AdView adView) {
        long time = getRewardTime(a);
        if (Instant.now().getEpochSecond() < time)
            adView.setVisibility(View.GONE);
        else {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // For the four listed load errors on MainActivity, if privacy options are
                    // required, the consent dialog is shown and the listener is replaced with an
                    // empty one, so later failures of this banner do not show it again.
                    switch (loadAdError.getCode()) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        case AdRequest.ERROR_CODE_NO_FILL:
                            if (a instanceof MainActivity) {
                                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(a);
                                if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                                    Common.applyPrivacyOptions(a);
                                    adView.setAdListener(new AdListener() {
                                    });
                                }
                            }
                            break;
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Explains that no ad was served because of missing consent; OK opens the privacy options
     * form, and Cancel only dismisses the dialog.
     */
    static void applyPrivacyOptions(Activity a) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a).setMessage(R.string.no_ad_was_returned_due_to_lack_of_consent_to_use_your_personal_data);
        builder.setPositiveButton(getString(a.getString(R.string.ok)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Common.openPrivacyOptionsForm(a);
            }
        });
        builder.setNegativeButton(getString(a.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        Common.setDialogButtonColor(dialog, a, false);
    }

    /**
     * Shows a toast with the error message only when the form reports a FormError on dismissal.
     */
    static void openPrivacyOptionsForm(Activity a) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                a,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {
                        if (formError != null)
                            Common.toast(a, formError.getMessage());
                    }
                });
    }

    /**
     * Sorts rows in place by column i with case-sensitive String.compareTo. A row shorter than i+1
     * or a null cell throws inside the comparator; the message is appended to sb and the list may
     * be left partly sorted.
     */
    static void sort(ArrayList<ArrayList<String>> arrayList, int i, StringBuffer sb) {
        try {
            Collections.sort(arrayList, (lhs, rhs) -> {
                String l = lhs.get(i);
                String r = rhs.get(i);
                return l.compareTo(r);
            });
        } catch (Exception e) {
            sb.append(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Treats spaces and newlines as token separators, so suggestions replace only the word at the
     * cursor.
     */
    static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '\n')
                i--;
            while (i < cursor && (text.charAt(i) == ' ' || text.charAt(i) == '\n'))
                i++;
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (text.charAt(i) == ' ' || text.charAt(i) == '\n')
                    return i;
                else
                    i++;
            }
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\n'))
                i--;
            if (i > 0 && (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\n'))
                return text;
            else if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else
                return text + " ";
        }
    }
}
