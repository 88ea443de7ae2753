/*
 * Shows and stores the app's preferences, all kept in the private "settings" SharedPreferences
 * file. onCreate builds the option label arrays, fills each row from the stored values and wires a
 * dialog or popup menu to each row. Theme, locale, gravity, listener, start activity and row count
 * are written as soon as they are chosen; font and scale are written and then the activity is
 * recreated. The switch values are written only by done(), which onPause calls, and done() also
 * copies most of them into static fields on Common. Every list setting is stored as an int index
 * into its label array, so stored values must stay within those arrays' bounds.
 */
package com.melrobex.postgresqlviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuCompat;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Holds the most recently shown AlertDialog so onDestroy can dismiss it; the popup menus are
	 * not kept here.
	 */
	AlertDialog dialog = null;

	@Override
	protected void attachBaseContext(Context context) {
		// The base context is replaced by the one Common.applyScale returns, so resources for this
		// activity are resolved through it.
		super.attachBaseContext(Common.applyScale(context));
	}

	@SuppressLint({"ResourceType", "RestrictedApi", "SetTextI18n"})
	@Override
	protected void onCreate(Bundle bundle) {
		// Runs before super.onCreate and setContentView, so whatever it sets on the activity is in
		// place before the layout is inflated.
		Common.applyFont(this);
		super.onCreate(bundle);
		setContentView(R.layout.activity_settings);
		Common.applyKeepScreen(this);
		final String[] themes = new String[] {
			getString(R.string.light),
			getString(R.string.dark),
			getString(R.string.system_default)
		};
		// fonts will be generated later
		final SpannableString[] fonts = new SpannableString[6];
		// The position of each label is the value stored under "NSCALE", so the order here must
		// match the order the scale code expects.
		final String[] scales = new String[] {
			getString(R.string.system_default),
			getString(R.string.small),
			getString(R.string.default2),
			getString(R.string.large),
			getString(R.string.larger),
			getString(R.string.largest)
		};
		final String[] locales = new String[] {
			getString(R.string.system_default),
			getString(R.string.english_united_states),
			getString(R.string.korean)
		};
		final String[] gravities = new String[] {
			getString(R.string.left),
			getString(R.string.center),
			getString(R.string.right)
		};
		final String[] listeners = new String[] {
			getString(R.string.show_overflow_menu),
			getString(R.string.trigger_primary_action)
		};
		final String[] activities = new String[] {
			getString(R.string.show_databases),
			getString(R.string.show_bookmarks)
		};
		// Each font name is drawn in its own typeface, so the single-choice list and the font row
		// preview the font; the six entries fill the array declared above, and index n is the
		// value stored under "FONT".
		fonts[0] = applyTypeface(getString(R.string.system_default), Typeface.DEFAULT);
		fonts[1] = applyTypeface("Ubuntu", ResourcesCompat.getFont(this, R.font.ubuntu));
		fonts[2] = applyTypeface("Open Sans", ResourcesCompat.getFont(this, R.font.opensans));
		fonts[3] = applyTypeface("Source Sans Pro", ResourcesCompat.getFont(this, R.font.sourcesanspro));
		fonts[4] = applyTypeface("Source Sans 3", ResourcesCompat.getFont(this, R.font.sourcesans3));
		fonts[5] = applyTypeface("Seoul Hangang (Korean)", ResourcesCompat.getFont(this, R.font.seoulhangang));
		// Read once and reused to tint each dialog's cancel button.
		final int accentColor = Common.getThemeColor(this, android.R.attr.colorAccent);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Common.getString(getString(R.string.settings)));
		LinearLayout themeLayout = findViewById(R.id.theme_layout);
		LinearLayout fontLayout = findViewById(R.id.font_layout);
		LinearLayout scaleLayout = findViewById(R.id.scale_layout);
		LinearLayout localeLayout = findViewById(R.id.locale_layout);
		Switch wifiOnly = findViewById(R.id.wifiOnly);
		Switch autoComplete = findViewById(R.id.autoComplete);
		Switch binaryHex = findViewById(R.id.binaryHex);
		Switch keepScreen = findViewById(R.id.keepScreen);
		Switch monospaceFont = findViewById(R.id.monospaceFont);
		Switch shareBookmarks = findViewById(R.id.shareBookmarks);
		Switch allowEmptyPassword = findViewById(R.id.allowEmptyPassword);

		final TextView theme = findViewById(R.id.theme);
		themeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_theme)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						dialogInterface.dismiss();
					}
				});
				// Preselects the saved entry; with no saved value, index 0 is checked.
				int selected = getSharedPreferences("settings", MODE_PRIVATE).getInt("THEME", 0);
				builder.setSingleChoiceItems(themes, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("THEME", n);
						// commit() writes synchronously, so the new index is on disk before the
						// theme is applied.
						editor.commit();
						theme.setText(themes[n]);
						Common.applyTheme(n);
						dialogInterface.dismiss();
					}
				});
				dialog = builder.show();
				// getButton only returns the button after show() has created the dialog, so the
				// tint has to come after show().
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
			}
		});


		final TextView font = findViewById(R.id.font);
		fontLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_font)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						dialogInterface.dismiss();
					}
				});
				int selected = getSharedPreferences("settings", MODE_PRIVATE).getInt("FONT", 0);
				builder.setSingleChoiceItems(fonts, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("FONT", n);
						// The value must be stored before recreate(), because the recreated
						// activity reads the font from preferences as it starts.
						editor.commit();
						dialogInterface.dismiss();
						// Set so that other screens can tell the look changed and rebuild
						// themselves, since a new font or scale affects every activity.
						Common.reloadActivity = true;
						recreate();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
			}
		});


		final TextView scale = findViewById(R.id.scale);
		scaleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_scale)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						dialogInterface.dismiss();
					}
				});
				// Stored under "NSCALE"; attachBaseContext goes through Common.applyScale, which
				// is how the new value reaches the recreated activity.
				int selected = getSharedPreferences("settings", MODE_PRIVATE).getInt("NSCALE", 0);
				builder.setSingleChoiceItems(scales, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("NSCALE", n);
						editor.commit();
						dialogInterface.dismiss();
						Common.reloadActivity = true;
						recreate();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
			}
		});


		final TextView locale = findViewById(R.id.locale);
		localeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_locale)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						dialogInterface.dismiss();
					}
				});
				int selected = getSharedPreferences("settings", MODE_PRIVATE).getInt("LOCALE", 0);
				builder.setSingleChoiceItems(locales, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("LOCALE", n);
						editor.commit();
						// Unlike font and scale, the locale is applied in place without calling
						// recreate().
						locale.setText(locales[n]);
						Common.applyLocale(n);
						dialogInterface.dismiss();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
			}
		});


		LinearLayout gravityLayout = findViewById(R.id.gravity_layout);
		final TextView gravity = findViewById(R.id.gravity);
		gravityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_alignment)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						dialogInterface.dismiss();
					}
				});
				// Defaults to 1, the centre entry, in both this dialog and the initial label
				// further down, so the two must keep the same default.
				int selected = getSharedPreferences("settings", MODE_PRIVATE).getInt("GRAVITY", 1);
				builder.setSingleChoiceItems(gravities, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("GRAVITY", n);
						editor.commit();
						gravity.setText(gravities[n]);
						// Only stored; nothing on this screen applies the alignment.
						dialogInterface.dismiss();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
			}
		});


		View listenerAnchor = findViewById(R.id.anchor1);
		LinearLayout listenerLayout = findViewById(R.id.listener_layout);
		final TextView listener = findViewById(R.id.listener);
		listenerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(listenerAnchor.getContext(), listenerAnchor);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Any item other than the primary-action item maps to 0, the overflow-menu
						// choice.
						int selected = 0;
						switch (item.getItemId()) {
						case R.id.listener_primary_action:
							selected = 1;
						break;
						}
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("LISTENER", selected);
						editor.commit();
						listener.setText(listeners[selected]);
						// Copied into Common so the new choice takes effect without re-reading
						// preferences.
						Common.touchListener = selected;
						// Returning false reports the click as not consumed; the preference has
						// already been saved at this point.
						return false;
					}
				});
				popupMenu.inflate(R.menu.listener_menu);
				popupMenu.setGravity(Gravity.LEFT);
				MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
				popupMenu.show();
			}
		});


		LinearLayout countLayout = findViewById(R.id.count_layout);
		final TextView count = findViewById(R.id.count);
		countLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this);
				LayoutInflater inflater = getLayoutInflater();
				@SuppressLint("InflateParams")
				TextView textView = (TextView)inflater.inflate(R.layout.alert_title, null);
				textView.setText(getString(R.string.please_type_a_number));
				builder.setCustomTitle(textView);
				View countView = inflater.inflate(R.layout.count, null);
				final EditText editText = countView.findViewById(R.id.count);
				// The filter rejects any keystroke that would make the whole text fall outside 1
				// to 1000; for example, typing another 0 after "1000" would give "10000", so that
				// keystroke is dropped.
				editText.setFilters(new InputFilter[] {new InputFilterMinMax("1", "1000")});
				// Prefills the field with the value currently shown on the row, which is the
				// stored row count.
				editText.setText(count.getText().toString());
				builder.setView(countView);
				builder.setPositiveButton(Common.getString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						// Checked because deletions get past the filter and can leave the field
						// empty, or only zeros. Integer.parseInt("") would throw.
						if(editText.getText().toString().isEmpty()) {
							Common.toast(SettingsActivity.this, getString(R.string.number_was_empty));
						} else if(Integer.parseInt(editText.getText().toString()) < 1) {
							Common.toast(SettingsActivity.this, getString(R.string.please_type_a_number));
						} else {
							SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
							// Parses the same text a second time; by now it is known to be
							// non-empty and at least 1.
							editor.putInt("ROW_COUNT", Integer.parseInt(editText.getText().toString()));
							editor.commit();
							count.setText(editText.getText().toString());
						}
					}
				});
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				dialog = builder.show();
				// Uses a Common helper for the button colours here, not the accentColor tint that
				// the other dialogs apply.
				Common.setDialogButtonColor(dialog, SettingsActivity.this, false);
			}
		});


		View activityAnchor = findViewById(R.id.anchor2);
		LinearLayout activityLayout = findViewById(R.id.activity_layout);
		final TextView activity = findViewById(R.id.activity);
		activityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(activityAnchor.getContext(), activityAnchor);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int selected = 0;
						switch (item.getItemId()) {
						// The bookmarks item maps to 1 and every other item maps to 0, matching
						// the order of the activities array.
						case R.id.activity_bookmark:
							selected = 1;
						break;
						}
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putInt("ACTIVITY", selected);
						editor.commit();
						activity.setText(activities[selected]);
						return false;
					}
				});
				popupMenu.inflate(R.menu.activity_menu);
				popupMenu.setGravity(Gravity.LEFT);
				MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
				popupMenu.show();
			}
		});


		final TextView license = findViewById(R.id.license);
		license.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsActivity.this, LicenseActivity.class);
				startActivity(intent);
			}
		});


		final TextView version = findViewById(R.id.version);
		// The label combines a localized prefix with the build's version name; tapping it shows
		// the same text in a toast.
		version.setText(getString(R.string.version) + " " + BuildConfig.VERSION_NAME);
		version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.toast(SettingsActivity.this, version.getText().toString());
			}
		});


		final SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
		// WIFI_ONLY is stored as an int 0 or 1 and not as a boolean, so done() writes it back in
		// the same form.
		if(sharedPreferences.getInt("WIFI_ONLY", 0) == 1) wifiOnly.setChecked(true);
		autoComplete.setChecked(sharedPreferences.getBoolean("AUTO_COMPLETE", true));
		binaryHex.setChecked(sharedPreferences.getBoolean("BINARY_HEX", true));
		keepScreen.setChecked(sharedPreferences.getBoolean("KEEP_SCREEN", false));
		monospaceFont.setChecked(sharedPreferences.getBoolean("MONOSPACE_FONT", false));
		shareBookmarks.setChecked(sharedPreferences.getBoolean("SHARE_BOOKMARKS", false));
		allowEmptyPassword.setChecked(sharedPreferences.getBoolean("ALLOW_EMPTY_PASSWORD", false));
		// Attached only after setChecked above, so restoring the saved state does not fire
		// applyKeepScreen or set reloadActivity.
		keepScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Applied as soon as the switch is toggled, while the stored value is written
				// later by done().
				Common.applyKeepScreen(SettingsActivity.this, checked);
				Common.reloadActivity = true;
			}
		});
		// Each stored index is used directly as an array position; a value outside the array, such
		// as 3 for the three themes, would throw ArrayIndexOutOfBoundsException.
		theme.setText(themes[sharedPreferences.getInt("THEME", 0)]);
		font.setText(fonts[sharedPreferences.getInt("FONT", 0)]);
		scale.setText(scales[sharedPreferences.getInt("NSCALE", 0)]);
		locale.setText(locales[sharedPreferences.getInt("LOCALE", 0)]);
		gravity.setText(gravities[sharedPreferences.getInt("GRAVITY", 1)]);
		// The default of 1 means "trigger primary action" is shown when nothing has been saved.
		listener.setText(listeners[sharedPreferences.getInt("LISTENER", 1)]);
		count.setText(String.valueOf(sharedPreferences.getInt("ROW_COUNT", 100)));
		activity.setText(activities[sharedPreferences.getInt("ACTIVITY", 0)]);
		Common.applyIM(SettingsActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still on screen, so it does not outlive the activity that
		// owns its window.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onStart() {
		// Runs before super.onStart.
		Common.clearTask(this);
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		done();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item finishes the screen; the only item set up here is the up arrow, and
		// onPause then saves the switches through done().
		finish();
		return true;
	}

    /**
     * Runs on every pause, so switch changes are saved whether the user goes back, leaves the app
     * or the activity is recreated. It looks the switches up again because onCreate keeps them
     * only in local variables. keepScreen goes only to preferences because its listener has
     * already updated the screen state.
     */
    void done() {
		Switch wifiOnly = findViewById(R.id.wifiOnly);
		Switch autoComplete = findViewById(R.id.autoComplete);
		Switch binaryHex = findViewById(R.id.binaryHex);
		Switch keepScreen = findViewById(R.id.keepScreen);
		Switch monospaceFont = findViewById(R.id.monospaceFont);
		Switch shareBookmarks = findViewById(R.id.shareBookmarks);
		Switch allowEmptyPassword = findViewById(R.id.allowEmptyPassword);
		SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
		// Written as 1 or 0 to match how onCreate reads it.
		if(wifiOnly.isChecked()) editor.putInt("WIFI_ONLY", 1); else editor.putInt("WIFI_ONLY", 0);
		editor.putBoolean("AUTO_COMPLETE", autoComplete.isChecked());
		editor.putBoolean("BINARY_HEX", binaryHex.isChecked());
		editor.putBoolean("KEEP_SCREEN", keepScreen.isChecked());
		editor.putBoolean("MONOSPACE_FONT", monospaceFont.isChecked());
		editor.putBoolean("SHARE_BOOKMARKS", shareBookmarks.isChecked());
		editor.putBoolean("ALLOW_EMPTY_PASSWORD", allowEmptyPassword.isChecked());
		Common.autoComplete = autoComplete.isChecked();
		Common.binaryHex = binaryHex.isChecked();
		Common.monospaceFont = monospaceFont.isChecked();
		Common.shareBookmarks = shareBookmarks.isChecked();
		Common.allowEmptyPassword = allowEmptyPassword.isChecked();
		// The values are copied into Common before commit(), but both happen in the same call, so
		// preferences and the static fields agree when done() returns.
		editor.commit();
	}

	/**
	 * Checks each edit to an EditText against an inclusive integer range and lets it through only
	 * if the whole resulting text parses to a number in that range.
	 */
	public static class InputFilterMinMax implements InputFilter
	{
		private final int min;
		private final int max;

		public InputFilterMinMax(int min, int max)
		{
			this.min = min;
			this.max = max;
		}

		/**
		 * Both strings must be valid integers, or Integer.parseInt throws NumberFormatException
		 * from the constructor.
		 */
		public InputFilterMinMax(String min, String max)
		{
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			try {
				// Builds the text as it would be after the edit: the part before the changed
				// range, then the new text, then the part after. Typing "5" at the end of "10"
				// gives dstart = dend = 2 and "105".
				final String string = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend);
				int input = Integer.parseInt(string);
				// Returning null accepts the edit unchanged.
				if(isInRange(min, max, input))
					return null;
			} catch(Exception ne) {
			}
			// Returning "" replaces the incoming text with nothing. For a deletion the incoming
			// text is already empty, so a deletion that leaves an empty or out-of-range result,
			// such as "" or "0", still goes through.
			return "";
		}

		private boolean isInRange(int a, int b, int c)
		{
			// Works with the bounds in either order; with min 1 and max 1000, 1000 passes and 1001
			// fails, and swapping the bounds gives the same result.
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/**
	 * True only when there is an active network and its type is Wi-Fi; with no active network,
	 * getActiveNetworkInfo returns null and the method returns false.
	 */
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null) {
			int networkType = networkInfo.getType();
			if(networkType == ConnectivityManager.TYPE_WIFI) return true;
		}
		return false;
	}

	/**
	 * A TypefaceSpan that draws with the given Typeface object and not with a font looked up by
	 * family name, so bundled fonts loaded from resources can be used in spanned text.
	 */
	public static class CustomTypefaceSpan extends TypefaceSpan {
		private final Typeface newType;
		public CustomTypefaceSpan(String family, Typeface type) {
			super(family);
			newType = type;
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeface(ds, newType);
		}
		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeface(paint, newType);
		}
		private static void applyCustomTypeface(Paint paint, Typeface tf) {
			paint.setTypeface(tf);
		}
	}

	/**
	 * Wraps the whole string in one span of the given typeface; SPAN_EXCLUSIVE_EXCLUSIVE means
	 * text inserted at either end is not styled. The empty family name is never used, because the
	 * span sets the Typeface directly.
	 */
	static SpannableString applyTypeface(String text, Typeface typeface){
		final SpannableString spString = new SpannableString(text);
		spString.setSpan(new CustomTypefaceSpan("", typeface), 0, spString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spString;
	}
}
