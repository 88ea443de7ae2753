/*
 * Shows one editable row per table column and sends the values to the shared MySQL object as an
 * insert, update or delete, chosen by the type extra. onCreate builds the rows from index-aligned
 * column, type, row and key-column lists. On a fresh launch these come from the launching intent;
 * after recreation they come from BigBundle, and onSaveInstanceState writes the typed text and
 * bind kinds back for that case. The done menu item routes to insert(), update() or delete(),
 * which read the views into value and bind lists and start an AsyncTask. Each task runs the
 * statement off the main thread, then records the SQL in History and in the static Log that
 * profile() displays.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the profile, history, info and more buttons at the top of the
 * screen share the single onClick handler below.
 */
public class UpdateActivity extends AppCompatActivity
	implements View.OnClickListener
{
	/**
	 * Static, so the last statement's profile survives recreation of the activity; the tasks write
	 * it and profile() reads it.
	 */
	static Log log = new Log();
	String			type;
	String			database;
	String			table;
	/**
	 * columns, types and rows are index-aligned: columns.get(i), types.get(i) and rows.get(i)
	 * describe the same field, and keycolumns holds the names of primary key columns. rows may be
	 * null, and then every value starts empty.
	 */
	ArrayList<String>	columns;
	ArrayList<String>	types;
	ArrayList<String>	rows;
	ArrayList<String>	keycolumns;
	/**
	 * Position of the only column row to show in the first list, or -1 to show them all; e.g.
	 * index 2 hides every row but the third.
	 */
	int			index;
	MySQL			mysql = null;
	/**
	 * Texts and bind kinds of the new-values list and the old-values list, captured in
	 * onSaveInstanceState and replayed by onCreate when the activity is recreated.
	 */
	ArrayList<String>	savedRows = null;
	ArrayList<Integer>	savedBind = null;
	ArrayList<String>	savedRows2 = null;
	ArrayList<Integer>	savedBind2 = null;
	/**
	 * Table name as the user last edited it, restored in place of the original table extra.
	 */
	String			savedTable = null;
	/**
	 * EditText whose bookmark button was tapped last; onActivityResult writes the chosen bookmark
	 * text into it.
	 */
	EditText		selectedColumn = null;
	History			history;
	AlertDialog		dialog = null;
	/**
	 * Set by historyAdd, so onPause only saves History when an entry was added.
	 */
	boolean			dirty = false;
	/**
	 * Autocommit switch taken from the options menu action view; null until onCreateOptionsMenu
	 * runs, which is why applyCommit checks it.
	 */
	SwitchCompat		switchView = null;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The context returned by Common.applyScale becomes the base context, so this activity
		// resolves its resources through it.
		super.attachBaseContext(Common.applyScale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate and setContentView, so it precedes inflation of the layout.
		Common.applyFont(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		Common.applyKeepScreen(this);

		// Falls back to the null instance so later reads such as mysql.alias and mysql.autocommit
		// always have an object.
		if ((mysql = MySQL.getInstance()) == null)
			mysql = MySQL.getNullInstance();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A fresh launch reads the intent extras and the lists the caller staged in BigBundle; a
		// recreation reads the keys that onSaveInstanceState wrote instead.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			index = intent.getIntExtra("index", -1);
			type = intent.getStringExtra("type");
			database = intent.getStringExtra("database");
			table = intent.getStringExtra("table");
			columns = BigBundle.getStringArrayListExtra("columns");
			types = BigBundle.getStringArrayListExtra("types");
			rows = BigBundle.getStringArrayListExtra("rows");
			keycolumns = BigBundle.getStringArrayListExtra("keycolumns");
			// Clears the shared profile on a fresh launch, so profile() reports it empty until a
			// statement runs here.
			log.query = null;
		}
		else
		{
			index = savedInstanceState.getInt("index", -1);
			type = savedInstanceState.getString("type");
			database = savedInstanceState.getString("database");
			table = savedInstanceState.getString("table");
			columns = BigBundle.getStringArrayList("columns");
			types = BigBundle.getStringArrayList("types");
			rows = BigBundle.getStringArrayList("rows");
			keycolumns = BigBundle.getStringArrayList("keycolumns");
			// Restore the user's edits after a configuration change
			savedRows = BigBundle.getStringArrayList("saved_rows");
			savedBind = BigBundle.getIntegerArrayList("saved_bind");
			savedRows2 = BigBundle.getStringArrayList("saved_rows2");
			savedBind2 = BigBundle.getIntegerArrayList("saved_bind2");
			savedTable = savedInstanceState.getString("saved_table");
		}
		EditText tableName = findViewById(R.id.tableName);
		if (savedInstanceState == null)
			tableName.setText(table);
		else
			tableName.setText(savedTable);

		// type is compared without a null check, so the launching intent has to supply it; any
		// value other than the three names leaves the title unchanged.
		if (type.equals("Insert"))
			getSupportActionBar().setTitle(Common.getString(getString(R.string.insert) + "@" + database));
		else if (type.equals("Update"))
			getSupportActionBar().setTitle(Common.getString(getString(R.string.update) + "@" + database));
		else if (type.equals("Delete"))
			getSupportActionBar().setTitle(Common.getString(getString(R.string.delete) + "@" + database));

		ImageButton profileButton = findViewById(R.id.profile);
		profileButton.setOnClickListener(this);
		ImageButton historyButton = findViewById(R.id.history);
		historyButton.setOnClickListener(this);
		ImageButton infoButton = findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		ImageButton moreButton = findViewById(R.id.more);
		moreButton.setOnClickListener(this);
		TooltipCompat.setTooltipText(profileButton, getString(R.string.open_profile));
		TooltipCompat.setTooltipText(historyButton, getString(R.string.open_history));
		TooltipCompat.setTooltipText(infoButton, getString(R.string.info));
		TooltipCompat.setTooltipText(moreButton, getString(R.string.more));

		// One input row per column; primary key columns are marked with "*"
		LinearLayout linearLayout = findViewById(R.id.recyclerView);
		// The first list gets one row view per column, in column order. insert(), update(),
		// delete(), clear() and onSaveInstanceState all rely on that order when they read children
		// by index.
		for (int i = 0; i < columns.size(); i++)
		{
			LayoutInflater inflater = (LayoutInflater) UpdateActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View linearView = inflater.inflate(R.layout.update_item, linearLayout, false);
			// Only the first row carries its own profile and info buttons; every other row hides
			// them.
			if (i == 0)
			{
				ImageButton profile = linearView.findViewById(R.id.profile);
				profile.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						profile();
					}
				});
				TooltipCompat.setTooltipText(profile, getString(R.string.open_profile));
				ImageButton info = linearView.findViewById(R.id.info);
				info.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						info();
					}
				});
				TooltipCompat.setTooltipText(info, getString(R.string.info));
			}
			else
			{
				linearView.findViewById(R.id.profile).setVisibility(View.GONE);
				linearView.findViewById(R.id.info).setVisibility(View.GONE);
			}
			TextView column = linearView.findViewById(R.id.column);
			EditText value = linearView.findViewById(R.id.value);
			RadioGroup group = linearView.findViewById(R.id.group);
			ImageButton bookmarks = linearView.findViewById(R.id.bookmarks);
			// The lambda captures this row's EditText, so the bookmark result lands in the field
			// whose button was tapped; 998 is the request code onActivityResult matches.
			bookmarks.setOnClickListener((View view) -> {
				selectedColumn = value;
				Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
				intent.putExtra("database", database);
				intent.putExtra("url", mysql.alias);
				startActivityForResult(intent, 998);
			});
			TooltipCompat.setTooltipText(bookmarks, getString(R.string.open_bookmark));
			// For a key column id of type int4 the label reads "*id int4"; other columns omit the
			// star.
			if (keycolumns.contains(columns.get(i)))
				column.setText("*" + columns.get(i) + " " + types.get(i));
			else
				column.setText(columns.get(i) + " " + types.get(i));
			if (savedInstanceState == null)
			{
				// With no source row every field starts empty, as when inserting a fresh row.
				if (rows == null)
					value.setText(null);
				else
				{
					if (type.equals("Insert"))
					{
						value.setText(rows.get(i));
					}
					else if (type.equals("Update"))
					{
						value.setText(rows.get(i));
					}
					else
					{
						value.setText(rows.get(i));
					}
					// A SQL NULL in the source row checks the null button and disables the field
					// by hand, because the radio listener is not attached yet.
					if (rows.get(i) == null)
					{
						((RadioButton) linearView.findViewById(R.id.null2)).setChecked(true);
						value.setEnabled(false);
					}
				}
			}
			else
			{
				// On recreation the saved text is restored even for null binds, so switching back
				// to string shows what was typed before.
				if (type.equals("Insert"))
				{
					value.setText(savedRows.get(i));
				}
				else if (type.equals("Update"))
				{
					value.setText(savedRows.get(i));
				}
				else
				{
					value.setText(savedRows.get(i));
				}
				// Bind kinds: 0 = string, 1 = null, 2 = function
				switch (savedBind.get(i))
				{
				case 0:
					((RadioButton) group.findViewById(R.id.string)).setChecked(true);
					break;
				case 1:
					((RadioButton) group.findViewById(R.id.null2)).setChecked(true);
					value.setEnabled(false);
					break;
				case 2:
					((RadioButton) group.findViewById(R.id.function)).setChecked(true);
					break;
				}
			}
			// The listener is registered after the initial check is set, so restoring state does
			// not fire it; that is why the branches above set the enabled state themselves.
			group.setOnCheckedChangeListener((RadioGroup localRadioGroup, int checkedId)->{
				if (checkedId == R.id.string || checkedId == R.id.function)
					value.setEnabled(true);
				else if (checkedId == R.id.null2)
					value.setEnabled(false);
			});
			linearLayout.addView(linearView);
			// With index 1 only the second row stays visible. Hidden rows remain children, and
			// insert(), update() and onSaveInstanceState still read them.
			if (index != -1 && i != index)
				linearView.setVisibility(View.GONE);
			// Deleting only needs the key columns when the table has any
			if (type.equals("Delete") && keycolumns.size() > 0 && keycolumns.contains(columns.get(i)) == false)
				linearView.setVisibility(View.GONE);
		}

		// This local switch is separate from the switchView field; it only shows or hides the
		// old-values list.
		Switch switchView = findViewById(R.id.where);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
			{
				LinearLayout linearLayout = findViewById(R.id.recyclerView2);
				if (checked)
					linearLayout.setVisibility(View.VISIBLE);
				else
					linearLayout.setVisibility(View.GONE);
			}
		});
		// Insert and Delete have no old-values list, so the switch is hidden and recyclerView2
		// stays empty; only Update fills it.
		switch (type)
		{
		case "Insert":
		case "Delete":
			switchView.setVisibility(View.GONE);
			break;
		case "Update":
			// Old values used for the WHERE clause of the update
			LinearLayout linearLayout2 = findViewById(R.id.recyclerView2);
			// Mirrors the first list, one row per column, prefilled from rows; rows is read here
			// without a null check, so Update needs a source row.
			for (int i = 0; i < columns.size(); i++)
			{
				LayoutInflater inflater = (LayoutInflater) UpdateActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View linearView = inflater.inflate(R.layout.update_item, linearLayout2, false);
				linearView.findViewById(R.id.profile).setVisibility(View.GONE);
				linearView.findViewById(R.id.info).setVisibility(View.GONE);
				TextView column = linearView.findViewById(R.id.column);
				EditText value = linearView.findViewById(R.id.value);
				RadioGroup group = linearView.findViewById(R.id.group);
				ImageButton bookmarks = linearView.findViewById(R.id.bookmarks);
				bookmarks.setOnClickListener((View view) -> {
					selectedColumn = value;
					Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
					intent.putExtra("database", database);
					intent.putExtra("url", mysql.alias);
					startActivityForResult(intent, 998);
				});
				TooltipCompat.setTooltipText(bookmarks, getString(R.string.open_bookmark));
				if (keycolumns.contains(columns.get(i)))
					column.setText("*" + columns.get(i) + " " + types.get(i));
				else
					column.setText(columns.get(i) + " " + types.get(i));
				if (savedInstanceState == null)
				{
					value.setText(rows.get(i));
					if (rows.get(i) == null)
					{
						((RadioButton) linearView.findViewById(R.id.null2)).setChecked(true);
						value.setEnabled(false);
					}
				}
				else
				{
					value.setText(savedRows2.get(i));
					switch (savedBind2.get(i))
					{
					case 0:
						((RadioButton) group.findViewById(R.id.string)).setChecked(true);
						break;
					case 1:
						((RadioButton) group.findViewById(R.id.null2)).setChecked(true);
						value.setEnabled(false);
						break;
					case 2:
						((RadioButton) group.findViewById(R.id.function)).setChecked(true);
						break;
					}
				}
				group.setOnCheckedChangeListener((RadioGroup localRadioGroup, int checkedId)->{
					if (checkedId == R.id.string || checkedId == R.id.function)
						value.setEnabled(true);
					else if (checkedId == R.id.null2)
						value.setEnabled(false);
				});
				linearLayout2.addView(linearView);
				// Uses the same key filter that update() applies to its WHERE lists, so the
				// visible old-value rows are the ones that get used.
				if (keycolumns.size() > 0 && keycolumns.contains(columns.get(i)) == false)
					linearView.setVisibility(View.GONE);
			}
			break;
		}

		// History falls back to a null instance like mysql, so historyAdd and onPause can call it
		// without checks.
		if ((history = History.getInstance()) == null)
			history = History.getNullInstance();
		Common.applyIM(this);
	}

	@Override
	protected void onStart()
	{
		Common.clearTask(this);
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// History is only written when historyAdd marked it dirty since the last pause; the flag
		// is reset after the save.
		if (dirty)
		{
			history.save();
			dirty = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Dismisses a still-showing info or error dialog so it does not outlive the destroyed
		// window; a dialog that is already closed is left alone.
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// The row-level profile and info buttons share these ids but register their own listeners,
		// so only the top buttons route here.
		switch (view.getId())
		{
		case R.id.profile:
			profile();
			break;
		case R.id.history:
			history();
			break;
		case R.id.info:
			info();
			break;
		case R.id.more:
			more();
			break;
		}
	}

	/**
	 * Builds one history entry from the database, the SQL text, the timestamp taken before the
	 * task started, the given alias and the connection alias. It then marks dirty so onPause saves
	 * it; a JSON error is shown as a toast instead.
	 */
	void historyAdd(String database, String query, String alias)
	{
		try
		{
			JSONObject object = new JSONObject();
			object.put("database", database);
			object.put("query", query);
			object.put("date", log.timestamp);
			object.put("alias", alias);
			object.put("url", mysql.alias);
			history.put(object);
			dirty = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Common.toast(this, e.getMessage());
		}
	}

	void history()
	{
		Intent intent = new Intent(this, HistoryActivity.class);
		intent.putExtra("standalone", true);
		startActivity(intent);
	}

	void profile()
	{
		// Nothing has run since launch, so there is no profile to show.
		if (log.query == null)
		{
			Common.toast(this, getString(R.string.profile_was_empty));
			return;
		}
		// Seven labels and seven values in matching order go to RowActivity through BigBundle; the
		// durations get an ms suffix, e.g. query_time 12 becomes "12 ms" under the prepare
		// duration label.
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> rows = new ArrayList<String>();
		columns.add(getString(R.string.timestamp));
		columns.add(getString(R.string.database));
		columns.add(getString(R.string.query));
		columns.add(getString(R.string.result));
		columns.add(getString(R.string.prepare_duration));
		columns.add(getString(R.string.execute_duration));
		columns.add(getString(R.string.plan));
		rows.add(log.timestamp);
		rows.add(log.database);
		rows.add(log.query);
		rows.add(log.result);
		rows.add(log.query_time + " ms");
		rows.add(log.fetch_time + " ms");
		rows.add(log.plan);
		Intent intent = new Intent(this, RowActivity.class);
		intent.putExtra("title", getString(R.string.profile));
		BigBundle.putStringArrayListExtra("row_columns", columns);
		BigBundle.putStringArrayListExtra("row_rows", rows);
		startActivity(intent);
	}

	void info()
	{
		// Kept in dialog so onDestroy can dismiss it.
		dialog = Common.toastl(this, getString(R.string.column_means_primary_key));
	}

	void more()
	{
		ImageButton more = findViewById(R.id.more);
		PopupMenu popup = new PopupMenu(this, more);
		// Only the clear item has an action, yet every item click is reported as handled.
		popup.setOnMenuItemClickListener((MenuItem item)->{
			if (item.getItemId() == R.id.column_clear)
				clear();
			return true;
		});
		popup.inflate(R.menu.update_more);
		popup.setGravity(Gravity.RIGHT);
		MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
		popup.show();
	}

	// Clear every value and reset it to a string bind
	void clear()
	{
		LinearLayout linearLayout = findViewById(R.id.recyclerView);
		// Relies on recyclerView holding one child per column in column order, as onCreate builds
		// it. Checking string fires the row listener, which re-enables fields that null had
		// disabled; hidden rows are cleared too.
		for (int i = 0; i < columns.size(); i++)
		{
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			value.setText("");
			RadioButton button = view.findViewById(R.id.string);
			button.setChecked(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Index, type, database and table go into the bundle; the four source lists and the edited
		// state go to BigBundle, which onCreate reads back by the same keys.
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
		outState.putString("type", type);
		outState.putString("database", database);
		outState.putString("table", table);
		// Large lists go through BigBundle instead of the saved state bundle
		BigBundle.putStringArrayList("columns", columns);
		BigBundle.putStringArrayList("types", types);
		BigBundle.putStringArrayList("rows", rows);
		BigBundle.putStringArrayList("keycolumns", keycolumns);
		// Fresh lists on each save, so values from an earlier save are never appended to.
		savedRows = new ArrayList<String>();
		savedBind = new ArrayList<Integer>();
		LinearLayout linearLayout = findViewById(R.id.recyclerView);
		// Records each row's text, including rows hidden by index or key filters, and maps the
		// checked button to 0, 1 or 2; e.g. a row with null checked and text "abc" saves "abc" and
		// 1.
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			savedRows.add(value.getText().toString());
			RadioGroup group = view.findViewById(R.id.group);
			switch (group.getCheckedRadioButtonId())
			{
			case R.id.string:
				savedBind.add(0);
				break;
			case R.id.null2:
				savedBind.add(1);
				break;
			case R.id.function:
				savedBind.add(2);
				break;
			}
		}
		BigBundle.putStringArrayList("saved_rows", savedRows);
		BigBundle.putIntegerArrayList("saved_bind", savedBind);
		savedRows2 = new ArrayList<String>();
		savedBind2 = new ArrayList<Integer>();
		// Same capture for the old-values list; for Insert and Delete it has no children, so both
		// of its lists are saved empty.
		linearLayout = findViewById(R.id.recyclerView2);
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			savedRows2.add(value.getText().toString());
			RadioGroup group = view.findViewById(R.id.group);
			switch (group.getCheckedRadioButtonId())
			{
			case R.id.string:
				savedBind2.add(0);
				break;
			case R.id.null2:
				savedBind2.add(1);
				break;
			case R.id.function:
				savedBind2.add(2);
				break;
			}
		}
		BigBundle.putStringArrayList("saved_rows2", savedRows2);
		BigBundle.putIntegerArrayList("saved_bind2", savedBind2);
		// The edited table name is saved apart from table, so the original name is kept for later
		// saves.
		EditText tableName = findViewById(R.id.tableName);
		outState.putString("saved_table", tableName.getText().toString());
	}

	void applyCommit()
	{
		// Does nothing until the options menu has created the switch.
		if (switchView != null)
		{
			// Detach the listener so setting the state does not trigger a new task
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked(mysql.autocommit);
			// The listener is attached again only after setChecked, so only later user toggles
			// start an AutocommitTask.
			switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
				{
					autocommit(checked);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.update_menu, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
		// The switch lives in the action view of the app_bar_switch item; applyCommit then syncs
		// it with mysql.autocommit.
		switchView = (SwitchCompat) menu.findItem(R.id.app_bar_switch).getActionView();
		if (switchView != null)
		{
			TooltipCompat.setTooltipText(switchView, getString(R.string.autocommit));
			applyCommit();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		try
		{
			// Commit and rollback are enabled exactly when autocommit is off; a failing menu
			// lookup is only printed and the menu is still shown.
			if (mysql.autocommit)
			{
				menu.findItem(R.id.update_commit).setEnabled(false);
				menu.findItem(R.id.update_rollback).setEnabled(false);
			}
			else
			{
				menu.findItem(R.id.update_commit).setEnabled(true);
				menu.findItem(R.id.update_rollback).setEnabled(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// update_done dispatches on type; any other id, including the home button, finishes the
		// activity.
		switch (item.getItemId())
		{
		case R.id.update_done:
			if (type.equals("Insert"))
				insert();
			else if (type.equals("Update"))
				update();
			else if (type.equals("Delete"))
				delete();
			break;
		case R.id.update_commit:
			commit();
			break;
		case R.id.update_rollback:
			rollback();
			break;
		default:
			finish();
			break;
		}
		return true;
	}

	void commit()
	{
		// The flag selects commit (true) or rollback (false) inside TransactionTask.
		new TransactionTask(true).execute();
	}

	void rollback()
	{
		new TransactionTask(false).execute();
	}

	void autocommit(boolean mode)
	{
		new AutocommitTask(mode).execute();
	}

	/**
	 * Sends every column, hidden rows included, with a null value wherever the null button is
	 * checked and one bind kind per row from the checked button.
	 */
	void insert()
	{
		EditText tableName = findViewById(R.id.tableName);
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<Integer> bind = new ArrayList<Integer>();
		LinearLayout linearLayout = findViewById(R.id.recyclerView);
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			RadioButton button = view.findViewById(R.id.null2);
			if (button.isChecked())
				values.add(null);
			else
				values.add(value.getText().toString());
			RadioGroup group = view.findViewById(R.id.group);
			switch (group.getCheckedRadioButtonId())
			{
			case R.id.string:
				bind.add(0);
				break;
			case R.id.null2:
				bind.add(1);
				break;
			case R.id.function:
				bind.add(2);
				break;
			}
		}

		// Taken now, before the task runs; historyAdd and profile() both later show this
		// timestamp.
		log.timestamp = Common.getDate(this);
		new InsertTask(database, tableName.getText().toString(), columns, values, bind, types).execute();
	}

	/**
	 * Builds SET from changed or function columns only, and WHERE from the old-values list or the
	 * original row, each with types in matching order.
	 */
	void update()
	{
		EditText tableName = findViewById(R.id.tableName);
		ArrayList<String> setColumns = new ArrayList<String>();
		ArrayList<String> setValues = new ArrayList<String>();
		ArrayList<Integer> setBind = new ArrayList<Integer>();
		ArrayList<String> setTypes = new ArrayList<String>();
		ArrayList<String> whereColumns = new ArrayList<String>();
		ArrayList<String> whereValues = new ArrayList<String>();
		ArrayList<Integer> whereBind = new ArrayList<Integer>();
		ArrayList<String> whereTypes = new ArrayList<String>();
		// Only columns whose value changed (or that use a function) go into SET
		LinearLayout oldLinearLayout = findViewById(R.id.recyclerView);
		for (int i = 0; i < oldLinearLayout.getChildCount(); i++)
		{
			View view = oldLinearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			RadioButton button = view.findViewById(R.id.null2);
			RadioGroup group = view.findViewById(R.id.group);
			// Example: original ("1", "bob", null) edited to ("1", "ann", null) with no function
			// rows. Column 0 is skipped as unchanged, column 1 enters SET as "ann" with bind 0,
			// and column 2 is skipped because it was null and still is. A function row always
			// enters SET with bind 2.
			if (group.getCheckedRadioButtonId() != R.id.function)
			{
				// A null original that the user switched off null is set as a string, even when
				// the text is empty.
				if (rows.get(i) == null)
				{
					if (button.isChecked())
						continue;
					setColumns.add(columns.get(i));
					setValues.add(value.getText().toString());
					setBind.add(0);
					setTypes.add(types.get(i));
				}
				else
				{
					// Turning a non-null original into null always enters SET with bind 1.
					if (button.isChecked())
					{
						setColumns.add(columns.get(i));
						setValues.add(null);
						setBind.add(1);
						setTypes.add(types.get(i));
						continue;
					}
					String newvalue = value.getText().toString();
					if (rows.get(i).equals(newvalue))
						continue;
					setColumns.add(columns.get(i));
					setValues.add(value.getText().toString());
					setBind.add(0);
					setTypes.add(types.get(i));
				}
			}
			else
			{
				setColumns.add(columns.get(i));
				setValues.add(value.getText().toString());
				setBind.add(2);
				setTypes.add(types.get(i));
			}
		}

		// With an empty SET no statement is sent and the user is told the values match.
		if (setValues.size() == 0)
		{
			Common.toast(this, getString(R.string.new_and_old_values_are_seem_to_be_the_same));
			return;
		}

		// WHERE uses the edited old values when the switch is on, else the original row
		Switch switchView = findViewById(R.id.where);
		LinearLayout linearLayout = findViewById(R.id.recyclerView2);
		// Walks the old-values rows, skipping non-key columns when the table has keys; with keys
		// ["id"] the WHERE holds only id, and with no keys it holds every column.
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			if (keycolumns.size() > 0 && keycolumns.contains(columns.get(i)) == false)
				continue;
			whereColumns.add(columns.get(i));
			whereTypes.add(types.get(i));
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			RadioGroup group = view.findViewById(R.id.group);
			if (switchView.isChecked())
			{
				switch (group.getCheckedRadioButtonId())
				{
				case R.id.string:
					whereValues.add(value.getText().toString());
					whereBind.add(0);
					break;
				case R.id.null2:
					whereValues.add(null);
					whereBind.add(1);
					break;
				case R.id.function:
					whereValues.add(value.getText().toString());
					whereBind.add(2);
					break;
				}
			}
			else
			{
				// With the switch off, the original value is used with bind 1 for a null original
				// and 0 otherwise, ignoring any edits in the old-values list.
				whereValues.add(rows.get(i));
				if (rows.get(i) == null)
					whereBind.add(1);
				else
					whereBind.add(0);
			}
		}

		log.timestamp = Common.getDate(this);
		new UpdateTask(database, tableName.getText().toString(), setColumns, setValues, setBind, whereColumns, whereValues, whereBind, setTypes, whereTypes).execute();
	}

	/**
	 * Takes the WHERE values from the first list: only key columns when the table has keys,
	 * otherwise every column, with null values and bind kinds read as in insert().
	 */
	void delete()
	{
		EditText tableName = findViewById(R.id.tableName);
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<Integer> bind = new ArrayList<Integer>();
		ArrayList<String> whereColumns = new ArrayList<String>();
		ArrayList<String> whereTypes = new ArrayList<String>();
		LinearLayout linearLayout = findViewById(R.id.recyclerView);
		for (int i = 0; i < linearLayout.getChildCount(); i++)
		{
			if (keycolumns.size() > 0 && keycolumns.contains(columns.get(i)) == false)
				continue;
			whereColumns.add(columns.get(i));
			whereTypes.add(types.get(i));
			View view = linearLayout.getChildAt(i);
			EditText value = view.findViewById(R.id.value);
			RadioButton button = view.findViewById(R.id.null2);
			if (button.isChecked())
				values.add(null);
			else
				values.add(value.getText().toString());
			RadioGroup group = view.findViewById(R.id.group);
			switch (group.getCheckedRadioButtonId())
			{
			case R.id.string:
				bind.add(0);
				break;
			case R.id.null2:
				bind.add(1);
				break;
			case R.id.function:
				bind.add(2);
				break;
			}
		}

		log.timestamp = Common.getDate(this);
		new DeleteTask(database, tableName.getText().toString(), whereColumns, values, bind, whereTypes).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A result without data, such as backing out of the bookmark screen, is ignored and
		// selectedColumn keeps its value.
		if (intent != null)
		{
			switch (requestCode)
			{
			// The chosen text replaces the remembered field, and the reference is cleared so a
			// later result cannot write into it without a new tap.
			case 998:
				if (resultCode == RESULT_OK)
				{
					if (selectedColumn != null)
					{
						selectedColumn.setText(intent.getStringExtra("query"));
						selectedColumn = null;
					}
				}
				break;
			}
		}
	}

	/**
	 * Profile of the last statement run here: timestamp and database, SQL text, a result line, two
	 * durations in milliseconds and a plan.
	 */
	static class Log
	{
		String timestamp;
		String database;
		String query;
		String result;
		long query_time;
		long fetch_time;
		String plan;
	}

	/**
	 * Runs commit or rollback on the shared connection. An empty buffer afterwards means success
	 * and shows a snackbar; any text in it is shown in a dialog.
	 */
	public class TransactionTask extends AsyncTask<String, Void, Void>
	{
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		boolean commit;

		@Override
		protected void onPreExecute()
		{
			// Orientation is locked while the task runs so a rotation does not recreate the
			// activity under it; onPostExecute releases it.
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
			// Not cancelable, so a commit or rollback cannot be abandoned from the progress
			// dialog.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			if (commit)
				mysql.mysql_commit(buffer);
			else
				mysql.mysql_rollback(buffer);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused)
		{
			super.onPostExecute(unused);
			// When the activity is finishing nothing is updated, neither the dialog nor the
			// orientation.
			if (isFinishing() == true)
				return;
			if (pd.isShowing())
				pd.dismiss();
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			View coordinator = findViewById(R.id.coordinator);
			if (buffer.length() == 0)
			{
				if (commit)
				{
					Common.snackbar(UpdateActivity.this.getApplicationContext(), getString(R.string.commit), coordinator);
				}
				else
				{
					Common.snackbar(UpdateActivity.this.getApplicationContext(), getString(R.string.rollback), coordinator);
				}
			}
			else
				dialog = Common.toastl(UpdateActivity.this, buffer.toString());
		}

		TransactionTask(boolean commit)
		{
			this.commit = commit;
		}
	}

	/**
	 * Switches autocommit on the connection. On failure the message is shown and applyCommit puts
	 * the switch back to mysql.autocommit.
	 */
	public class AutocommitTask extends AsyncTask<String, Void, Void>
	{
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		boolean mode;

		@Override
		protected void onPreExecute()
		{
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			mysql.mysql_autocommit(mode, buffer);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused)
		{
			super.onPostExecute(unused);
			if (isFinishing() == true)
				return;
			if (pd.isShowing())
				pd.dismiss();
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (buffer.length() == 0)
			{
				if (mode)
					Common.toast(UpdateActivity.this, getString(R.string.autocommit_mode_is_on));
				else
					Common.toast(UpdateActivity.this, getString(R.string.autocommit_mode_is_off));
			}
			else
			{
				// Failed: reset the switch to the actual state
				Common.toast(UpdateActivity.this, buffer.toString());
				applyCommit();
			}
		}

		AutocommitTask(boolean mode)
		{
			this.mode = mode;
		}
	}

	/**
	 * Runs the insert off the main thread; count holds the affected row count returned by
	 * mysql_insert and buffer collects any error text.
	 */
	public class InsertTask extends AsyncTask<String, Void, Void>
	{
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		String database;
		String table;
		ArrayList<String> columns;
		ArrayList<String> values;
		ArrayList<Integer> binds;
		ArrayList<String> types;

		@Override
		protected void onPreExecute()
		{
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
			// Unlike the transaction tasks, this dialog's cancel behaviour is set by
			// Common.setDialogCancelable with the connection.
			Common.setDialogCancelable(pd, mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// A dismissed dialog means the user cancelled
			if (isFinishing() == false && pd.isShowing())
			{
				// A failed ping returns early with its message in buffer; pd is checked again
				// afterwards so a cancel during the ping still stops the insert.
				if (Common.ping(UpdateActivity.this, buffer, mysql) == false)
					return null;
				if (pd.isShowing())
					count = mysql.mysql_insert(database, table, columns, values, buffer, binds, types);
				else
					buffer.append("Statement cancelled due to client request");
			}
			else
				buffer.append("Statement cancelled due to client request");
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused)
		{
			super.onPostExecute(unused);
			if (isFinishing() == true)
				return;
			if (pd.isShowing())
				pd.dismiss();
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// The SQL goes into history whether the insert succeeded or failed, as long as the
			// connection holds a statement text.
			if (mysql.sql != null)
				historyAdd(database, mysql.sql, "?");
			View coordinator = findViewById(R.id.coordinator);
			// Success fills the profile from the connection's timings and plan. Failure keeps the
			// SQL but zeroes both times, clears the plan and stores the error text as the result.
			if (buffer.length() == 0)
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = count + getString(R.string.rows_affected);
				log.query_time = mysql.query_time;
				log.fetch_time = mysql.fetch_time;
				log.plan = mysql.plan;
				Common.snackbar(UpdateActivity.this.getApplicationContext(), count + getString(R.string.rows_affected), coordinator);
			}
			else
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = buffer.toString();
				log.query_time = 0;
				log.fetch_time = 0;
				log.plan = null;
				dialog = Common.toastl(UpdateActivity.this, buffer.toString());
			}
		}

		InsertTask(String database, String table, ArrayList<String> columns, ArrayList<String> values, ArrayList<Integer> binds, ArrayList<String> types)
		{
			this.database = database;
			this.table = table;
			this.columns = columns;
			this.values = values;
			this.binds = binds;
			this.types = types;
		}
	}

	/**
	 * Follows the InsertTask flow, handing separate SET and WHERE lists with their bind kinds and
	 * types to mysql_update.
	 */
	public class UpdateTask extends AsyncTask<String, Void, Void>
	{
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		String database;
		String table;
		ArrayList<String> setColumns;
		ArrayList<String> setValues;
		ArrayList<Integer> setBinds;
		ArrayList<String> whereColumns;
		ArrayList<String> whereValues;
		ArrayList<Integer> whereBinds;
		ArrayList<String> setTypes;
		ArrayList<String> whereTypes;

		@Override
		protected void onPreExecute()
		{
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
			Common.setDialogCancelable(pd, mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// A dismissed dialog means the user cancelled
			if (isFinishing() == false && pd.isShowing())
			{
				// As in InsertTask, pd is rechecked after the ping so a cancel during it stops the
				// update.
				if (Common.ping(UpdateActivity.this, buffer, mysql) == false)
					return null;
				if (pd.isShowing())
					count = mysql.mysql_update(database, table, setColumns, setValues, setBinds, whereColumns, whereValues, whereBinds, buffer, setTypes, whereTypes);
				else
					buffer.append("Statement cancelled due to client request");
			}
			else
				buffer.append("Statement cancelled due to client request");
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused)
		{
			super.onPostExecute(unused);
			if (isFinishing() == true)
				return;
			if (pd.isShowing())
				pd.dismiss();
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// History and profile are filled exactly as in InsertTask.
			if (mysql.sql != null)
				historyAdd(database, mysql.sql, "?");
			View coordinator = findViewById(R.id.coordinator);
			if (buffer.length() == 0)
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = count + getString(R.string.rows_affected);
				log.query_time = mysql.query_time;
				log.fetch_time = mysql.fetch_time;
				log.plan = mysql.plan;
				Common.snackbar(UpdateActivity.this.getApplicationContext(), count + getString(R.string.rows_affected), coordinator);
			}
			else
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = buffer.toString();
				log.query_time = 0;
				log.fetch_time = 0;
				log.plan = null;
				dialog = Common.toastl(UpdateActivity.this, buffer.toString());
			}
		}

		UpdateTask(String database, String table, ArrayList<String> setColumns, ArrayList<String> setValues, ArrayList<Integer> setBinds, ArrayList<String> whereColumns, ArrayList<String> whereValues, ArrayList<Integer> whereBinds, ArrayList<String> setTypes, ArrayList<String> whereTypes)
		{
			this.database = database;
			this.table = table;
			this.setColumns = setColumns;
			this.setValues = setValues;
			this.setBinds = setBinds;
			this.whereColumns = whereColumns;
			this.whereValues = whereValues;
			this.whereBinds = whereBinds;
			this.setTypes = setTypes;
			this.whereTypes = whereTypes;
		}
	}

	/**
	 * Follows the InsertTask flow, passing the key-filtered WHERE columns, values, binds and types
	 * to mysql_delete.
	 */
	public class DeleteTask extends AsyncTask<String, Void, Void>
	{
		ProgressDialog pd = null;
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		String database;
		String table;
		ArrayList<String> columns;
		ArrayList<String> values;
		ArrayList<Integer> binds;
		ArrayList<String> types;

		@Override
		protected void onPreExecute()
		{
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
			Common.setDialogCancelable(pd, mysql);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// A dismissed dialog means the user cancelled
			if (isFinishing() == false && pd.isShowing())
			{
				// As in InsertTask, pd is rechecked after the ping so a cancel during it stops the
				// delete.
				if (Common.ping(UpdateActivity.this, buffer, mysql) == false)
					return null;
				if (pd.isShowing())
					count = mysql.mysql_delete(database, table, columns, values, buffer, binds, types);
				else
					buffer.append("Statement cancelled due to client request");
			}
			else
				buffer.append("Statement cancelled due to client request");
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused)
		{
			super.onPostExecute(unused);
			if (isFinishing() == true)
				return;
			if (pd.isShowing())
				pd.dismiss();
			UpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// History and profile are filled exactly as in InsertTask.
			if (mysql.sql != null)
				historyAdd(database, mysql.sql, "?");
			View coordinator = findViewById(R.id.coordinator);
			if (buffer.length() == 0)
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = count + getString(R.string.rows_affected);
				log.query_time = mysql.query_time;
				log.fetch_time = mysql.fetch_time;
				log.plan = mysql.plan;
				Common.snackbar(UpdateActivity.this.getApplicationContext(), count + getString(R.string.rows_affected), coordinator);
			}
			else
			{
				log.database = database;
				log.query = mysql.sql;
				log.result = buffer.toString();
				log.query_time = 0;
				log.fetch_time = 0;
				log.plan = null;
				dialog = Common.toastl(UpdateActivity.this, buffer.toString());
			}
		}

		DeleteTask(String database, String table, ArrayList<String> columns, ArrayList<String> values, ArrayList<Integer> binds, ArrayList<String> types)
		{
			this.database = database;
			this.table = table;
			this.columns = columns;
			this.values = values;
			this.binds = binds;
			this.types = types;
		}
	}
}
