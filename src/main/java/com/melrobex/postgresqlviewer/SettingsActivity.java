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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuCompat;

public class SettingsActivity extends AppCompatActivity {
	AlertDialog dialog = null;

	@Override
	protected void attachBaseContext(Context context) {
		// Scale is applied to the base context before anything is created. A new scale therefore
		// needs the activity rebuilt, not just a view refresh.
		super.attachBaseContext(Common.applyScale(context));
	}

	@SuppressLint({"ResourceType", "RestrictedApi", "SetTextI18n"})
	@Override
	protected void onCreate(Bundle bundle) {
		// Runs before super.onCreate and setContentView, so the layout is inflated after the font
		// setting takes effect.
		Common.applyFont(this);
		super.onCreate(bundle);
		setContentView(R.layout.activity_settings);
		Common.applyKeepScreen(this);
		final String[] list1 = new String[] {
			getString(R.string.light),
			getString(R.string.dark),
			getString(R.string.system_default)
		};
		// list2 will be generated later
		final SpannableString[] list2 = new SpannableString[6];
		final String[] list3 = new String[] {
			getString(R.string.system_default),
			getString(R.string.small),
			getString(R.string.default2),
			getString(R.string.large),
			getString(R.string.larger),
			getString(R.string.largest)
		};
		final String[] list4 = new String[] {
			getString(R.string.system_default),
			getString(R.string.english_united_states),
			getString(R.string.korean)
		};
		final String[] list5 = new String[] {
			getString(R.string.left),
			getString(R.string.center),
			getString(R.string.right)
		};
		final String[] list6 = new String[] {
			getString(R.string.show_overflow_menu),
			getString(R.string.trigger_primary_action)
		};
		final String[] list7 = new String[] {
			getString(R.string.show_databases),
			getString(R.string.show_bookmarks)
		};
		// Each font name is drawn in its own typeface so the dialog previews it.
		list2[0] = applyTypeface(getString(R.string.system_default), Typeface.DEFAULT);
		list2[1] = applyTypeface("Ubuntu", ResourcesCompat.getFont(this, R.font.ubuntu));
		list2[2] = applyTypeface("Open Sans", ResourcesCompat.getFont(this, R.font.opensans));
		list2[3] = applyTypeface("Source Sans Pro", ResourcesCompat.getFont(this, R.font.sourcesanspro));
		list2[4] = applyTypeface("Source Sans 3", ResourcesCompat.getFont(this, R.font.sourcesans3));
		list2[5] = applyTypeface("Seoul Hangang (Korean)", ResourcesCompat.getFont(this, R.font.seoulhangang));
		final int myColor = Common.getThemeColor(this, android.R.attr.colorAccent);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Common.getString(getString(R.string.settings)));
		LinearLayout linearLayout1 = findViewById(R.id.theme_layout);
		LinearLayout linearLayout2 = findViewById(R.id.font_layout);
		LinearLayout linearLayout3 = findViewById(R.id.scale_layout);
		LinearLayout linearLayout4 = findViewById(R.id.locale_layout);
		Switch switch1 = findViewById(R.id.wifiOnly);
		Switch switch2 = findViewById(R.id.autoComplete);
		Switch switch3 = findViewById(R.id.binaryHex);
		Switch switch4 = findViewById(R.id.keepScreen);
		Switch switch5 = findViewById(R.id.monospaceFont);
		Switch switch6 = findViewById(R.id.shareBookmarks);
		Switch switch7 = findViewById(R.id.allowEmptyPassword);

		final TextView theme = findViewById(R.id.theme);
		linearLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_theme)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						dialogInterface1.dismiss();
					}
				});
				// The saved index becomes the checked row. Its default must match the one used for
				// the label below.
				int selected = getSharedPreferences("settings", 0).getInt("THEME", 0);
				builder.setSingleChoiceItems(list1, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("THEME", n);
						editor.commit();
						theme.setText(list1[n]);
						// Theme changes are applied directly instead of recreating this activity.
						Common.applyTheme(n);
						dialogInterface1.dismiss();
					}
				});
				dialog = builder.show();
				// getButton returns the button only after show() has built the dialog, so this
				// must follow show().
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myColor);
			}
		});


		final TextView font = findViewById(R.id.font);
		linearLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_font)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						dialogInterface1.dismiss();
					}
				});
				int selected = getSharedPreferences("settings", 0).getInt("FONT", 0);
				builder.setSingleChoiceItems(list2, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("FONT", n);
						editor.commit();
						dialogInterface1.dismiss();
						// The font is applied only while an activity is created. This screen is
						// recreated, and the flag is left for other activities to do the same.
						Common.reloadActivity = true;
						recreate();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myColor);
			}
		});


		final TextView scale = findViewById(R.id.scale);
		linearLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_scale)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						dialogInterface1.dismiss();
					}
				});
				int selected = getSharedPreferences("settings", 0).getInt("NSCALE", 0);
				builder.setSingleChoiceItems(list3, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("NSCALE", n);
						editor.commit();
						dialogInterface1.dismiss();
						// Scale is applied in attachBaseContext, so it takes effect only through
						// recreate().
						Common.reloadActivity = true;
						recreate();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myColor);
			}
		});


		final TextView locale = findViewById(R.id.locale);
		linearLayout4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_locale)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						dialogInterface1.dismiss();
					}
				});
				int selected = getSharedPreferences("settings", 0).getInt("LOCALE", 0);
				builder.setSingleChoiceItems(list4, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("LOCALE", n);
						editor.commit();
						locale.setText(list4[n]);
						// Locale is applied directly, like the theme, while font and scale need
						// recreate().
						Common.applyLocale(n);
						dialogInterface1.dismiss();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myColor);
			}
		});


		LinearLayout linearLayout5 = findViewById(R.id.gravity_layout);
		final TextView gravity = findViewById(R.id.gravity);
		linearLayout5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(Common.getString(getString(R.string.select_alignment)));
				builder.setNegativeButton(Common.getString(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						dialogInterface1.dismiss();
					}
				});
				// Default 1 must stay in step with the one used to show the current alignment
				// label.
				int selected = getSharedPreferences("settings", 0).getInt("GRAVITY", 1);
				builder.setSingleChoiceItems(list5, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface1, int n) {
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("GRAVITY", n);
						editor.commit();
						gravity.setText(list5[n]);
						dialogInterface1.dismiss();
					}
				});
				dialog = builder.show();
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(myColor);
			}
		});


		View view1 = findViewById(R.id.anchor1);
		LinearLayout linearLayout6 = findViewById(R.id.listener_layout);
		final TextView listener = findViewById(R.id.listener);
		linearLayout6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(view1.getContext(), view1);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Any item other than the primary action is stored as 0, the overflow-menu
						// choice.
						int selected = 0;
						switch (item.getItemId()) {
						case R.id.listener_primary_action:
							selected = 1;
						break;
						}
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("LISTENER", selected);
						editor.commit();
						listener.setText(list6[selected]);
						Common.touchListener = selected;
						// Returns false, so the click is still reported as unhandled after the
						// choice is saved.
						return false;
					}
				});
				popupMenu.inflate(R.menu.listener_menu);
				popupMenu.setGravity(Gravity.LEFT);
				MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
				popupMenu.show();
			}
		});


		LinearLayout linearLayout7 = findViewById(R.id.count_layout);
		final TextView count = findViewById(R.id.count);
		linearLayout7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this);
				LayoutInflater inflater = getLayoutInflater();
				@SuppressLint("InflateParams")
				TextView textView = (TextView)inflater.inflate(R.layout.alert_title, null);
				textView.setText(getString(R.string.please_type_a_number));
				builder.setCustomTitle(textView);
				View view1 = inflater.inflate(R.layout.count, null);
				final EditText editText = view1.findViewById(R.id.count);
				// Limits typed input to 1..1000. The bounds are parsed once, in the constructor.
				editText.setFilters(new InputFilter[] {new InputFilterMinMax("1", "1000")});
				// The dialog starts with the saved row count shown on the screen.
				editText.setText(count.getText().toString());
				builder.setView(view1);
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
							SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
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
				Common.setDialogButtonColor(dialog, SettingsActivity.this, false);
			}
		});


		View view3 = findViewById(R.id.anchor2);
		LinearLayout linearLayout8 = findViewById(R.id.activity_layout);
		final TextView activity = findViewById(R.id.activity);
		linearLayout8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(view3.getContext(), view3);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Any item other than bookmarks is stored as 0, show databases.
						int selected = 0;
						switch (item.getItemId()) {
						case R.id.activity_bookmark:
							selected = 1;
						break;
						}
						SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
						editor.putInt("ACTIVITY", selected);
						editor.commit();
						activity.setText(list7[selected]);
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
		version.setText(getString(R.string.version) + " 1.172");
		version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.toast(SettingsActivity.this, version.getText().toString());
			}
		});


		// The switches are set before the keep-screen listener is attached, so loading the saved
		// state does not trigger it.
		final SharedPreferences sharedPreferences = getSharedPreferences("settings", 0);
		if(sharedPreferences.getInt("WIFI_ONLY", 0) == 1) switch1.setChecked(true);
		switch2.setChecked(sharedPreferences.getBoolean("AUTO_COMPLETE", true));
		switch3.setChecked(sharedPreferences.getBoolean("BINARY_HEX", true));
		switch4.setChecked(sharedPreferences.getBoolean("KEEP_SCREEN", false));
		switch5.setChecked(sharedPreferences.getBoolean("MONOSPACE_FONT", false));
		switch6.setChecked(sharedPreferences.getBoolean("SHARE_BOOKMARKS", false));
		switch7.setChecked(sharedPreferences.getBoolean("ALLOW_EMPTY_PASSWORD", false));
		switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Keep-screen takes effect at once. Other screens are flagged to reload so they
				// pick it up.
				Common.applyKeepScreen(SettingsActivity.this, checked);
				Common.reloadActivity = true;
			}
		});
		// Stored indices index straight into the label arrays. Reordering or shortening a list
		// changes the meaning of saved values, and an index past the end throws here.
		theme.setText(list1[sharedPreferences.getInt("THEME", 0)]);
		font.setText(list2[sharedPreferences.getInt("FONT", 0)]);
		scale.setText(list3[sharedPreferences.getInt("NSCALE", 0)]);
		locale.setText(list4[sharedPreferences.getInt("LOCALE", 0)]);
		// The default of 1 (center) must match the default used when opening the alignment dialog.
		gravity.setText(list5[sharedPreferences.getInt("GRAVITY", 1)]);
		listener.setText(list6[sharedPreferences.getInt("LISTENER", 1)]);
		count.setText(String.valueOf(sharedPreferences.getInt("ROW_COUNT", 100)));
		activity.setText(list7[sharedPreferences.getInt("ACTIVITY", 0)]);
		Common.applyIM(SettingsActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still open when the activity is destroyed, for example on
		// recreate().
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onStart() {
		Common.clearTask(this);
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Switch states are saved only here. recreate() also pauses the activity, so a font or
		// scale change still keeps pending switch edits.
		done();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the Up arrow, just closes the screen.
		finish();
		return true;
	}

    void done() {
		Switch switch1 = findViewById(R.id.wifiOnly);
		Switch switch2 = findViewById(R.id.autoComplete);
		Switch switch3 = findViewById(R.id.binaryHex);
		Switch switch4 = findViewById(R.id.keepScreen);
		Switch switch5 = findViewById(R.id.monospaceFont);
		Switch switch6 = findViewById(R.id.shareBookmarks);
		Switch switch7 = findViewById(R.id.allowEmptyPassword);
		SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
		// WIFI_ONLY is stored as an int 0/1, while the other switches are booleans. Readers must
		// use getInt. getBoolean on this key throws ClassCastException.
		if(switch1.isChecked()) editor.putInt("WIFI_ONLY", 1); else editor.putInt("WIFI_ONLY", 0);
		editor.putBoolean("AUTO_COMPLETE", switch2.isChecked());
		editor.putBoolean("BINARY_HEX", switch3.isChecked());
		editor.putBoolean("KEEP_SCREEN", switch4.isChecked());
		editor.putBoolean("MONOSPACE_FONT", switch5.isChecked());
		editor.putBoolean("SHARE_BOOKMARKS", switch6.isChecked());
		editor.putBoolean("ALLOW_EMPTY_PASSWORD", switch7.isChecked());
		Common.autoComplete = switch2.isChecked();
		Common.binaryHex = switch3.isChecked();
		Common.monospaceFont = switch5.isChecked();
		Common.shareBookmarks = switch6.isChecked();
		Common.allowEmptyPassword = switch7.isChecked();
		// The Common fields are updated before the commit. Other screens see the new values even
		// if they read the fields rather than the preferences.
		editor.commit();
	}

	/**
	 * Rejects any edit that would leave text outside min..max.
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

		public InputFilterMinMax(String min, String max)
		{
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			try {
				// Builds the text the field would hold after this edit: dest with dstart..dend
				// removed and source inserted at dstart. Typing "0" after "10" gives "100", which
				// is accepted. Typing "0" into an empty field gives "0", which is rejected.
				final String string = (dest.toString().substring(0, dstart) + dest.toString().substring(dend)).substring(0, dstart) + source.toString() + ((dest.toString().substring(0, dstart) + dest.toString().substring(dend)).substring(dstart));
				int input = Integer.parseInt(string);
				if(isInRange(min, max, input))
					return null;
			} catch(Exception ne) {
			}
			// Returning "" discards the typed text, and so does a parse failure. A deletion
			// already has an empty source, so returning "" still lets it through. The field can
			// therefore become empty or hold a value the filter would have refused to let anyone
			// type.
			return "";
		}

		private boolean isInRange(int a, int b, int c)
		{
			// Both bounds are inclusive, and their order does not matter. With 1 and 1000, or 1000
			// and 1, the value 1000 passes and 1001 fails.
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/**
	 * Returns true only when the active network is Wi-Fi. It returns false when there is no active
	 * network.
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
	 * The family passed to super is ignored. The typeface is set directly on the paint in both
	 * measure and draw, so the text is measured with the same face it is drawn with.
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
	 * Wraps the whole text in one span that draws it with the given typeface.
	 */
	static SpannableString applyTypeface(String text, Typeface typeface){
		final SpannableString spString = new SpannableString(text);
		spString.setSpan(new CustomTypefaceSpan("", typeface), 0, spString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spString;
	}
}
