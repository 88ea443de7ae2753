/*
 * Runs SQL typed by the user and shows each statement's result as a paged table, with filtering,
 * sorting, per-column formatting, row editing and export or import as JSON, CSV or HTML. Shared
 * state sits in static fields: results holds one ResultSet per statement, result is the set on
 * screen, and its firstRow and lastRow mark the visible page of interval+1 rows. Background tasks
 * fill private buffers, then in onPostExecute replace or edit that state and call applyFilter.
 * applyFilter reaches printResult or FilterTask, and both end in RecyclerAdapter.set, which
 * rebuilds widths, header and status chips.
 */
package com.melrobex.postgresqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every chip and toolbar button wired in onCreateView uses this fragment as its click listener, so
 * all of them arrive in onClick below, which dispatches by view id.
 */
public class QueryFragment extends Fragment implements View.OnClickListener
{
    /**
     * Comes from MySQL.getInstance, or MySQL.getNullInstance when that returns null. Its
     * baseTable, keyColumns and comments decide whether rows can be edited and what exports carry.
     */
    MySQL mysql = null;
    String database = null;
    /**
     * Starting text copied from the hosting QueryActivity. Statements are always read from the
     * R.id.query EditText, so later edits there are what runs.
     */
    String query = null;
    View view = null;
    QueryActivity parent;
    RecyclerAdapter adapter;
    /**
     * Turns touches on the fragment's root view into swipe directions, which expand or collapse
     * the app bar.
     */
    GestureDetector detector;

    FloatingActionButton fab;

    /**
     * The header or cell view whose popup menu is open. Each listener sets it when the popup
     * appears and both menu handlers reset it to null after handling an item, so an action reads
     * the cell it was opened from.
     */
    TextView selectedColumn = null;
    Bookmark bookmark;
    History history;
    /**
     * The most recent dialog this fragment showed. It is kept so that onDestroyView can dismiss it
     * before the window goes away.
     */
    AlertDialog dialog = null;

    /**
     * These fields are static, so they outlive a single fragment instance. A fragment recreated
     * with saved state, for example after rotation, finds the previous results here; onCreateView
     * clears them only when there is no saved state.
     */
    static ResultSets results = new ResultSets();
    /**
     * The result set drawn by the adapter: either one element of results.rows, or a set built by
     * an import and then appended to results.
     */
    static ResultSet result = new ResultSet();
    /**
     * Profile of the last statement run, filled by selectQuery and QueryTask and shown by
     * profile().
     */
    static Log log = new Log();
    /**
     * Rows per page minus one, so a page spans firstRow to firstRow+interval. onCreateView sets it
     * from ROW_COUNT, where the default of 100 gives 99. ResultSet derives page numbers by
     * dividing firstRow by interval+1.
     */
    static int interval = 99;
    /**
     * Next candidate view id for findId. Being static, it keeps counting across fragment
     * instances.
     */
    static int id = 1;
    int gravity = 1; // LEFT: 0, CENTER: 1, RIGHT: 2
    /**
     * Set when a bookmark or history entry is added. onPause saves and clears them, so storage is
     * written once per pause rather than once per entry.
     */
    boolean bookmarkDirty = false;
    boolean historyDirty = false;
    /**
     * Index of the result-set tab on screen. It lets the tab listener skip a reload when the same
     * tab fires again.
     */
    int selectedTab = 0;

    /**
     * Text field of the open column-format dialog. A bookmark chosen with request code 994 is
     * written into it in onActivityResult.
     */
    EditText formatText = null;


    /**
     * Builds the list and header, reads settings and wires every control. It then either restores
     * the screen from the static results (saved state present) or resets that static state (fresh
     * start), before adding app bar, tab, status and swipe listeners. The order matters: mysql and
     * parent must be set before the restore branch reads results and baseTable.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        view = inflater.inflate(
                R.layout.query_fragment,
                container,
                false);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The accent colour serves as the divider between rows and between header cells, so the
        // grid lines match.
        final int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(new ColorDrawable(color));
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new RecyclerAdapter();
        recyclerView.setAdapter(adapter);

        final LinearLayout header = view.findViewById(R.id.table);
        header.setDividerDrawable(new ColorDrawable(color));
        header.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // Substitutes a null instance when there is no client, so later reads of baseTable, alias
        // and keyColumns have an object to read from.
        mysql = MySQL.getInstance();
        if (mysql == null) mysql = MySQL.getNullInstance();

        parent = (QueryActivity)getActivity();
        database = parent.database;
        query = parent.query;

        fab = parent.fab;
        parent.getSupportActionBar().setTitle(Common.
                getString(getString(R.string.query) + "@" + database));

        final SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(
                        "settings",
                        Context.MODE_PRIVATE);
        // Stored as rows per page minus one. A ROW_COUNT of 50 gives interval 49, so pages run
        // 0..49, 50..99 and so on.
        interval = sharedPreferences.getInt("ROW_COUNT", 100) - 1;
        // 0, 1 or 2 picks left, centre or right cell alignment in addChild. Any other value leaves
        // the default alignment.
        gravity = sharedPreferences.getInt("GRAVITY", 1);

        final Chip pageLeftChip = view.findViewById(R.id.pageLeft);
        pageLeftChip.setOnClickListener(this);
        final Chip pageRightChip = view.findViewById(R.id.pageRight);
        pageRightChip.setOnClickListener(this);
        final Chip pageFirstChip = view.findViewById(R.id.pageFirst);
        pageFirstChip.setOnClickListener(this);
        final Chip pageLastChip = view.findViewById(R.id.pageLast);
        pageLastChip.setOnClickListener(this);

        final ImageButton beautifyButton = view.findViewById(R.id.beautify);
        beautifyButton.setOnClickListener(this);
        final ImageButton bookmarkAddButton = view.findViewById(R.id.bookmarkAdd);
        bookmarkAddButton.setOnClickListener(this);
        final ImageButton bookmarksButton = view.findViewById(R.id.bookmarks);
        bookmarksButton.setOnClickListener(this);
        final ImageButton profileButton = view.findViewById(R.id.profile);
        profileButton.setOnClickListener(this);
        final ImageButton historyButton = view.findViewById(R.id.history);
        historyButton.setOnClickListener(this);
        final ImageButton infoButton = view.findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        final ImageButton moreButton = view.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        TooltipCompat.setTooltipText(pageLeftChip, getString(R.string.left_page));
        TooltipCompat.setTooltipText(pageRightChip, getString(R.string.right_page));
        TooltipCompat.setTooltipText(pageFirstChip, getString(R.string.first_page));
        TooltipCompat.setTooltipText(pageLastChip, getString(R.string.last_page));
        TooltipCompat.setTooltipText(beautifyButton, getString(R.string.beautify_query));
        TooltipCompat.setTooltipText(bookmarkAddButton, getString(R.string.bookmark_query));
        TooltipCompat.setTooltipText(bookmarksButton, getString(R.string.open_bookmark));
        TooltipCompat.setTooltipText(profileButton, getString(R.string.open_profile));
        TooltipCompat.setTooltipText(historyButton, getString(R.string.open_history));
        TooltipCompat.setTooltipText(infoButton, getString(R.string.info));
        TooltipCompat.setTooltipText(moreButton, getString(R.string.more));

        final EditText text = view.findViewById(R.id.query);
        Common.applySyntax(getActivity(), text);

        // The activity's query fills the editor first; saved state below overwrites it when
        // present.
        if (query != null)
            text.setText(query);

        // Instance state
        if (savedInstanceState != null)
        {
            // Restore path: the static results survive recreation, so only the database, editor
            // text and editor visibility have to come from saved state.
            database = savedInstanceState.getString("database");

            // Read back from BigBundle, where onSaveInstanceState stored it, rather than from the
            // Bundle.
            query = BigBundle.getString("query");
            parent.getSupportActionBar().setTitle(Common.
                    getString(getString(R.string.query) + "@" + database));
            text.setText(query);

            int visibility = savedInstanceState.getInt("visibility", View.VISIBLE);
            text.setVisibility(visibility);

            final TabLayout tabLayout = view.findViewById(R.id.tab);
            tabLayout.removeAllTabs();

            // Tabs appear only for two or more result sets, one per set. A script with three
            // statements that returned results gets three tabs; a single set hides the bar.
            if (results.rows.size() > 1)
            {
                tabLayout.setVisibility(View.VISIBLE);
                selectedTab = 0;

                for (int i = 0; i < results.rows.size(); i++)
                    tabLayout.addTab(tabLayout.newTab());
            }
            else
                tabLayout.setVisibility(View.GONE);

            // Force to update the variable 'result'
            if (results.rows.size() > 0)
                result = results.rows.get(0);

            // Redraws through the current filter, so a filter still typed in the activity is
            // applied to the restored page.
            allocTable();
            applyFilter();

            // The floating button only makes sense when the result has a base table that rows can
            // be inserted into.
            if (getTable() != null)
                fab.show();
        }
        else
        {
            // Clear the static variables
            results.clear();
            result = new ResultSet();
            log.query = null;
            mysql.baseTable = null;
        }

        // Falls back to null instances so bookmarkAdd and historyAdd have an object to call.
        bookmark = Bookmark.getInstance();
        if (bookmark == null) bookmark = Bookmark.getNullInstance();

        history = History.getInstance();
        if (history == null) history = History.getNullInstance();

        final FloatingActionButton fab = parent.findViewById(R.id.fab);
        final AppBarLayout appBarLayout = parent.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, int verticalOffset)
            {
                // The button is tied to the app bar only while the result is editable. Offset 0
                // means fully expanded and shows it; an offset whose magnitude reaches the total
                // scroll range means fully collapsed and hides it; offsets in between leave it as
                // it is.
                if (getTable() != null)
                {
                    if (verticalOffset == 0)
                        fab.show();
                    else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
                        fab.hide();
                }
            }
        });

        setSelection();


        // Add a listener to watch for tab selection changes
        final TabLayout tabLayout = view.findViewById(R.id.tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int selectedPage = tab.getPosition();
                // Guards against a tab position beyond the current results, which can happen while
                // tabs and results are being rebuilt.
                if (selectedPage < results.rows.size()) // for extreme condition
                {
                    // Only a real change of tab switches result and redraws; reselecting is
                    // handled in onTabReselected.
                    if (selectedTab != selectedPage)
                    {
                        selectedTab = selectedPage;
                        result = results.rows.get(selectedPage);
                        allocTable();

                        // The format receives the 1-based set number, the number of sets and the
                        // set's row count. The second of three sets with 40 rows passes 2, 3 and
                        // 40.
                        applyFilter(
                                FilterAction.TOAST,
                                String.format(
                                        getString(R.string.result_set),
                                        selectedPage + 1,
                                        results.rows.size(),
                                        result.rows.size()));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // This local shadows the field; the comparison below reads the field through
                // QueryFragment.this.
                int selectedTab = tab.getPosition();
                if (selectedTab < results.rows.size()) // for extreme condition
                {
                    // Repeats the set summary toast only when the tapped tab is already the one on
                    // screen.
                    if (QueryFragment.this.selectedTab == selectedTab)
                        Common.toast(
                                getActivity(),
                                String.format(
                                        getString(R.string.result_set),
                                        selectedTab + 1,
                                        results.rows.size(),
                                        result.rows.size()));
                }
            }
        });


        final Chip rowsStatus = view.findViewById(R.id.status1);
        final Chip pageStatus = view.findViewById(R.id.status2);
        // The chips show only numbers such as "101~200" or "2/3"; tapping one toasts it with its
        // label.
        rowsStatus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Common.toast(getActivity(), getString(R.string.rows) + " " + rowsStatus.getText().toString());
            }
        });
        pageStatus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Common.toast(getActivity(), getString(R.string.page) + " " + pageStatus.getText().toString());
            }
        });

        Common.applyFont(getActivity(), rowsStatus);
        Common.applyFont(getActivity(), pageStatus);

        TooltipCompat.setTooltipText(rowsStatus, getString(R.string.rows));
        TooltipCompat.setTooltipText(pageStatus, getString(R.string.page));

        // A swipe up collapses the app bar to give the table more room, and a swipe down expands
        // it again.
        detector = new GestureDetector(
                getActivity(),
                new OnSwipeListener()
                {
                    @Override
                    public boolean onSwipe(Direction direction)
                    {
                        if (direction == Direction.up)
                            appBarLayout.setExpanded(false);
                        else if (direction == Direction.down)
                            appBarLayout.setExpanded(true);

                        return true;
                    }
                });

        // Returning true consumes every touch on the root view, so the detector sees the whole
        // gesture from down to fling.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                detector.onTouchEvent(event);
                return true;
            }
        });


        return view;
    }

    /**
     * Moves the caret to the start of a non-empty query. The move is posted so that it runs after
     * the text set in onCreateView has been processed by the view.
     */
    void setSelection()
    {
        final EditText text = view.findViewById(R.id.query);

        if (!text.getText().toString().isEmpty())
        {
            text.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        text.setSelection(0);
                    }
                });
        }
    }


    /**
     * Dismisses a still-showing dialog so it does not outlive the view it belongs to.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dismiss the dialog so that it does not leak the window
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Redraws with no message; used after paging and on restore.
     */
    void applyFilter()
    {
        applyFilter(FilterAction.NONE, null);
    }

    /**
     * A null filter in the activity counts as no filter. Any exception from filtering or drawing
     * becomes a toast instead of a crash.
     */
    void applyFilter(FilterAction action, String message)
    {
        try
        {
            if (parent.filterString != null)
                filter(parent.filterString, action, message);
            else
                filter("", action, message);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    }

    /**
     * Writes bookmark and history storage only when something was added since the last pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (bookmarkDirty)
        {
            bookmark.save();
            bookmarkDirty = false;
        }

        if (historyDirty)
        {
            history.save();
            historyDirty = false;
        }
    }

    /**
     * Saves what onCreateView reads back: database in the Bundle, the editor text through
     * BigBundle, and whether the editor is hidden.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final EditText text = view.findViewById(R.id.query);

        outState.putString("database", database);
        BigBundle.putString("query", text.getText().toString());
        outState.putInt("visibility", text.getVisibility());
    }

    /**
     * Dispatches clicks from the chips and buttons registered in onCreateView. The info button
     * keeps its long message dialog in the dialog field so it can be dismissed with the view.
     */
    @Override
    public void onClick(View view)
    {
        final int id = view.getId();

        if (id == R.id.beautify)
            beautify();
        else if (id == R.id.bookmarkAdd)
            bookmarkAdd();
        else if (id == R.id.bookmarks)
            bookmarks();
        else if (id == R.id.pageLeft)
            pageLeft();
        else if (id == R.id.pageRight)
            pageRight();
        else if (id == R.id.pageFirst)
            pageFirst();
        else if (id == R.id.pageLast)
            pageLast();
        else if (id == R.id.profile)
            profile();
        else if (id == R.id.history)
            history();
        else if (id == R.id.info)
            dialog = Common.toastl(getActivity(), getString(R.string.for_a_query_to_be_updatable));
        else if (id == R.id.more)
            more();
    }

    /**
     * A cell or header view that shows a shortened value but remembers the full one. Copy, view,
     * update, delete and clone actions read getText, so they work on the full value rather than
     * what is displayed.
     */
    class MyTextView extends AppCompatTextView
    {
        /**
         * Full text last passed to setText, returned by getText.
         */
        private CharSequence buffer;
        private int index;
        /**
         * Marks a real SQL NULL, so that a cell showing "NULL" for a null is not confused with the
         * string "NULL".
         */
        private boolean isnull;

        public MyTextView(Context context) { super(context); }

        /**
         * Set in onBind for every cell; the row actions turn flagged cells back into null.
         */
        public void setNull(boolean isnull) { this.isnull = isnull; }
        public boolean isNull() { return isnull; }

        /**
         * Column position of the view in its row or header; the header popup uses it to pick the
         * column to sort, copy or format.
         */
        public void setIndex(int index) { this.index = index; }
        public int getIndex() { return index; }

        /**
         * TextView routes its setText calls through this overload. The full text is kept in buffer
         * while at most 64 characters plus an ellipsis are displayed. A 100-character value shows
         * its first 64 characters and "…", while getText still returns all 100.
         */
        public void setText(CharSequence text, BufferType type)
        {
            buffer = text;
            int maxLength = 64;

            if (text == null)
                super.setText(null, type);
            else
            {
                if (text.length() > maxLength)
                    super.setText(text.subSequence(0, maxLength) + "\u2026", type);
                else
                    super.setText(text, type);
            }
        }

        public CharSequence getText() { return buffer; }
    } // MyTextView


    public class RecyclerAdapter extends RecyclerView.Adapter
            <RecyclerAdapter.ItemViewHolder>
    {
        /**
         * Holds one row layout, a horizontal LinearLayout of MyTextView cells created by
         * onCreateViewHolder.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private View itemView;
            ItemViewHolder holder;

            ItemViewHolder(View itemView)
            {
                super(itemView);

                this.itemView = itemView;
            }

            /**
             * Fills the cells of a row layout from rows at the given position, first rebuilding
             * the cells if the column count changed since the layout was last used.
             */
            void onBind(final ItemViewHolder holder, int position)
            {
                this.holder = holder;

                final LinearLayout linearLayout = (LinearLayout)itemView;
                MyTextView textView;
                int count = linearLayout.getChildCount();

                // Recycled layouts may have been built for an earlier result. A layout with 3
                // cells reused for a 5-column result is rebuilt by addChild before the loop reads
                // 5 cells.
                if (count != columns.size())
                {
                    addChild(linearLayout);
                    count = linearLayout.getChildCount();
                }

                for (int i = 0; i < count; i++)
                {
                    textView = (MyTextView)linearLayout.getChildAt(i);
                    final ArrayList<String> row = rows.get(position);

                    // A null cell shows "NULL" and is flagged, so update and clone send null
                    // instead of the four-letter text.
                    if (row.get(i) == null)
                    {
                        textView.setText("NULL");
                        textView.setNull(true);
                    }
                    else
                    {
                        textView.setText(row.get(i));
                        textView.setNull(false);
                    }

                    textView.setTextColor(secondaryTextColor);
                    // Widths come from set(), so every row and the header line up column by
                    // column.
                    textView.setWidth(Math.round(widths.get(i)));
                    // Cells get the value popup; header cells get the column popup in set().
                    popupColumn(textView, false);
                }
            }
        } // ViewHolder


        /**
         * The rows on screen: a subList view of result.rows for the current page, or the list
         * collected by FilterTask.
         */
        List<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        ArrayList<String> columns = new ArrayList<String>();
        /**
         * Pixel width of each column, in the same order as columns, computed in set().
         */
        ArrayList<Float> widths = new ArrayList<Float>();
        int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);
        int primaryTextColor = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);
        int secondaryTextColor = Common.getThemeColor(getActivity(), android.R.attr.textColorSecondary);


        /**
         * Shortens a value to what is used for measuring column width: at most 64 characters, then
         * only up to the first newline. "abc\ndef" gives "abc", and a 100-character single line
         * gives its first 64 characters.
         */
        String readline(String row)
        {
            int newline;
            int length = 64;

            if (row.length() > length)
                row = row.substring(0, length);

            // Keep only the first line
            for (newline = 0; newline < row.length(); ++newline)
            {
                if (row.charAt(newline) == '\n')
                {
                    break;
                }
            }

            if (newline < row.length())
                row = row.substring(0, newline);

            return row;
        } // readline


        /**
         * Replaces all cells of a row or header layout with one MyTextView per current column,
         * tagging each with its index and applying padding, ripple background, single-line
         * ellipsis and the alignment setting.
         */
        void addChild(LinearLayout linearLayout)
        {
            linearLayout.removeAllViews();

            final float scale = getResources().getDisplayMetrics().density;
            final TypedValue outValue = new TypedValue();

            // Five density-independent pixels; at density 2.0 this is 10 pixels on every side.
            int padding = Math.round(scale * 5.0f);
            // Resolves the theme's selectable background, so tapped cells show touch feedback.
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true);

            // row
            for (int j = 0; j < columns.size(); j++)
            {
                MyTextView textView = new MyTextView(getContext());
                textView.setIndex(j);
                textView.setBackgroundResource(outValue.resourceId);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setPadding(padding, padding, padding, padding);

                switch (gravity)
                {
                    case 0:  // Left
                        textView.setGravity(Gravity.LEFT);
                        break;
                    case 1:  // Center
                        textView.setGravity(Gravity.CENTER);
                        break;
                    case 2:  // Right
                        textView.setGravity(Gravity.RIGHT);
                        break;
                }

                linearLayout.addView(textView);
            }

            linearLayout.setDividerDrawable(new ColorDrawable(color));
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        } // addChild

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType)
        {
            // Each row is a full-width horizontal LinearLayout; its cells are added later by
            // onBind through addChild.
            final LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Gives each row layout an id unused in the fragment's view. The value popup finds the
            // row of a tapped cell through its parent's id, so ids must not collide.
            linearLayout.setId(findId());

            return new ItemViewHolder(linearLayout);
        } // onCreateViewHolder

        @Override
        public void onBindViewHolder(
                @NonNull ItemViewHolder holder,
                int position)
        {
            holder.onBind(holder, position);
        }

        /**
         * rows may be a subList view of result.rows. If the backing list has changed structurally,
         * for example by ResultSets.clear, size() on the view throws
         * ConcurrentModificationException, which is caught here and reported as zero rows.
         */
        @Override
        public int getItemCount()
        {
            int rowsize;

            try
            {
                rowsize = rows.size();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                rowsize = 0;
            }

            return rowsize;
        }

        /**
         * Empties the table and hides its status, tabs and header before a new query or import.
         * Setting baseTable to null also disables editing until a new result sets it again.
         */
        void clear()
        {
            rows = new ArrayList<ArrayList<String>>();
            columns = new ArrayList<String>();
            widths = new ArrayList<Float>();

            // New lists are assigned before the notify, so the adapter no longer refers to lists
            // that results.clear may empty afterwards.
            adapter.notifyDataSetChanged();

            final LinearLayout status = view.findViewById(R.id.status);
            status.setVisibility(View.GONE);

            final TabLayout tabLayout = view.findViewById(R.id.tab);
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.GONE);

            final LinearLayout header = view.findViewById(R.id.header);
            header.removeAllViews();
            header.setVisibility(View.GONE);

            mysql.baseTable = null;
            fab.hide();
        }

        /**
         * Shows the given rows under the current page's column titles and sizes each column to its
         * widest content. findColumns is used rather than result.columns so sort markers cloned
         * for this page appear in the header.
         */
        void set(List<ArrayList<String>> rows)
        {
            final float scale = getResources().getDisplayMetrics().density;
            columns = result.findColumns();
            this.rows = rows;
            widths.clear();
            Paint paint = new Paint();
            // Paint sizes are in pixels; the measured widths are multiplied by scaledDensity below
            // to match scaled text.
            paint.setTextSize(14);

            ArrayList<Float> maxlengths = new ArrayList<Float>();
            ArrayList<String> contents = new ArrayList<String>();

            // Find the longest first line of each column
            for (int j = 0; j < columns.size(); j++)
            {
                contents.add("");

                for (ArrayList<String> row : this.rows)
                {
                    final String value = row.get(j) == null ? "NULL" : readline(row.get(j));

                    if (contents.get(j).length() < value.length())
                        contents.set(j, value);
                }
            }

            for (int j = 0; j < columns.size(); j++)
            {
                // Each column is as wide as the wider of its title and its longest content.
                Float titleLength = paint.measureText(columns.get(j));
                Float contentLength = paint.measureText(contents.get(j));

                if (titleLength > contentLength)
                    maxlengths.add(j, titleLength);
                else
                    maxlengths.add(j, contentLength);
            }

            float samplingSize = 0.0f;
            // Width per column is the measured text times scaledDensity plus 20 dp of room. With
            // density and scaledDensity 2.0, texts measuring 30 and 50 give 100 and 140 pixels,
            // 240 in total.
            for (int j = 0; j < columns.size(); j++)
            {
                final float size = maxlengths.get(j) * getResources().getDisplayMetrics().scaledDensity
                        + 20.0f * scale;
                widths.add(size);
                samplingSize += size;
            }

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // Columns that together fit the screen, less 10 dp, are stretched in proportion. On a
            // 1080-pixel screen at density 2.0 the target is 1060; the 240 above scales by about
            // 4.42 to roughly 442 and 618. Wider tables keep their natural widths and scroll.
            float width = displayMetrics.widthPixels - scale * 10;
            if (samplingSize < width)
            {
                float nscale = width / samplingSize;

                for (int j = 0; j < columns.size(); j++)
                    widths.set(j, widths.get(j) * nscale);
            }

            adapter.notifyDataSetChanged();
            final LinearLayout status = view.findViewById(R.id.status);
            final Chip rowsStatus = view.findViewById(R.id.status1);
            final Chip pageStatus = view.findViewById(R.id.status2);

            status.setVisibility(View.VISIBLE);

            // The rows chip shows the 1-based page range, "201~250" for firstRow 200 and lastRow
            // 249. It describes the page of result, even when the filter shows fewer rows.
            if (result.rows.size() > 0)
            {
                rowsStatus.setText(String.format(
                        "%d~%d",
                        result.firstRow + 1,
                        result.lastRow + 1));

                // The page is firstRow / (interval+1) + 1 and the total is rows rounded up per
                // page. With interval 99, 250 rows and firstRow 200 this gives "3/3".
                pageStatus.setText(String.format(
                        "%d/%d",
                        result.firstRow / (interval + 1) + 1,
                        (int) Math.ceil((double) result.rows.size() / (interval + 1))));
            }
            else
            {
                rowsStatus.setText("0~0");
                pageStatus.setText("0/0");
            }

            final LinearLayout header = view.findViewById(R.id.header);

            int count = header.getChildCount();
            header.setVisibility(View.VISIBLE);
            MyTextView titleView;

            // The header is rebuilt only when its cell count differs from the column count, like
            // row layouts in onBind.
            if (count != columns.size())
            {
                addChild(header);
                count = header.getChildCount();
            }

            for (int i = 0; i < count; i++)
            {
                titleView = (MyTextView)header.getChildAt(i);
                titleView.setText(columns.get(i));
                titleView.setTextColor(primaryTextColor);
                titleView.setWidth(Math.round(widths.get(i)));
                popupColumn(titleView, true);
            }
        } // set
    } // RecyclerAdapter


    /**
     * Reduces a fling to one of four directions and reports it through onSwipe, which callers
     * override.
     */
    public static class OnSwipeListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
        {
            final float x1 = start.getX();
            final float y1 = start.getY();
            final float x2 = end.getX();
            final float y2 = end.getY();
            final Direction direction = getDirection(x1, y1, x2, y2);

            return onSwipe(direction);
        }

        public enum Direction
        {
            up,
            down,
            left,
            right;

            /**
             * Sectors, in degrees measured counter-clockwise from the positive x axis: up is
             * [45,135), right [0,45) and [315,360), down [225,315), left everything else, which is
             * [135,225).
             */
            public static Direction fromAngle(double angle)
            {
                if (inRange(angle, 45, 135))
                    return up;
                else if (inRange(angle, 0, 45) || inRange(angle, 315, 360))
                    return right;
                else if (inRange(angle, 225, 315))
                    return down;
                else
                    return left;
            }

            /**
             * Half-open range, so 45 degrees falls in up and not right.
             */
            private static boolean inRange(double angle, float init, float end)
            {
                return (angle >= init) && (angle < end);
            }
        } // Direction

        public Direction getDirection(float x1, float y1, float x2, float y2)
        {
            final double angle = getAngle(x1, y1, x2, y2);
            return Direction.fromAngle(angle);
        }

        /**
         * Screen y grows downward, hence y1 - y2. Adding PI and then 180 degrees makes the result
         * fall in [0,360). A straight upward fling gives atan2(+,0) = 90° → 270° → (270+180) % 360
         * = 90, which is up. A rightward fling gives 0 → 180° → 360 % 360 = 0, which is right.
         */
        public double getAngle(float x1, float y1, float x2, float y2)
        {
            final double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
            return (rad * 180 / Math.PI + 180) % 360;
        }

        /**
         * Returns false here, meaning the fling is not handled; onCreateView overrides it to move
         * the app bar.
         */
        public boolean onSwipe(Direction direction)
        {
            return false;
        }
    } // OnSwipeListener

    /**
     * How applyFilter reports its message: not at all, as a toast, or as a snackbar that also
     * opens any text held in results.buffer.
     */
    enum FilterAction { NONE, TOAST, SNACKBAR }


    /**
     * Profile of the last statement, shown by profile() as a one-row table. query is null when
     * nothing has been run since the last reset or import.
     */
    static class Log
    {
        String database;
        String query;
        String timestamp;
        String result;
        long query_time;
        long fetch_time;
        String plan;
    } // Log


    /**
     * Returns the first id, from the static counter upward, that no view in the fragment's view
     * already has, and advances the counter past it. If ids 5 and 6 are taken and id is 5, it
     * returns 7 and leaves id at 8.
     */
    public int findId()
    {
        int i = id;

        while (true)
        {
            final View v = view.findViewById(i);

            if (v != null)
                i += 1;
            else
                break;
        }

        id = i + 1;
        return i;
    } // findId

    /**
     * The keys of the columns in a JSON row object: each column's name, or, for a later column of
     * the same name, the name, "#" and its position, so that neither value overwrites the other.
     */
    static ArrayList<String> jsonKeys(ArrayList<String> columns)
    {
        ArrayList<String> keys = new ArrayList<String>();
        for (int j = 0; j < columns.size(); j++)
            keys.add(columns.indexOf(columns.get(j)) == j ? columns.get(j) : columns.get(j) + "#" + j);
        return keys;
    }


    /**
     * Target type for Gson when importing a file written by JSONExportTask; field names match that
     * file's keys. Each row is a map from a jsonKeys key to cell text.
     */
    public class Json
    {
        String database = null;
        String query = null;
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        ArrayList<String> keycolumns = new ArrayList<String>();
        ArrayList<String> comments = new ArrayList<String>();
        String table = null;
    }

    /**
     * One statement's result: column names, type names and rows of cell text, where null means SQL
     * NULL. firstRow and lastRow are the inclusive bounds of the visible page.
     */
    static class ResultSet
    {
        ArrayList<String> columns;
        ArrayList<String> types;
        ArrayList<ArrayList<String>> rows;
        int firstRow;
        int lastRow;

        /**
         * Per-page copies of the column and type lists, keyed by page number firstRow /
         * (interval+1). A sort marker or formatted type is stored only for the page it was applied
         * to; with interval 99 and firstRow 200 the key is 2.
         */
        Map<Integer, ArrayList<String>> clonedColumns = new HashMap<Integer, ArrayList<String>>();
        Map<Integer, ArrayList<String>> clonedTypes = new HashMap<Integer, ArrayList<String>>();

        ResultSet()
        {
            this.columns = new ArrayList<String>();
            this.types = new ArrayList<String>();
            this.rows = new ArrayList<ArrayList<String>>();
            this.firstRow = 0;
            this.lastRow = 0;
        }

        /**
         * Keeps the given lists as they are, without copying, and starts on an empty first page;
         * callers set lastRow afterwards.
         */
        ResultSet(ArrayList<String> columns, ArrayList<String> types, ArrayList<ArrayList<String>> rows)
        {
            this.columns = columns;
            this.types = types;
            this.rows = rows;
            this.firstRow = 0;
            this.lastRow = 0;
        }

        /**
         * Column names for the current page: the page's clone if a sort marked one, otherwise the
         * original names.
         */
        ArrayList<String> findColumns()
        {
            int page = firstRow / (interval + 1);

            if (clonedColumns.containsKey(page))
                return clonedColumns.get(page);
            else
                return this.columns;
        }

        /**
         * Puts a fresh copy of the unmarked names on each call, replacing any earlier clone for
         * the page. Sorting "name" ascending and then descending therefore shows "name ▽", not
         * "name △ ▽".
         */
        ArrayList<String> cloneColumns()
        {
            int page = firstRow / (interval + 1);
            clonedColumns.put(page, (ArrayList<String>) result.columns.clone());
            return clonedColumns.get(page);
        }

        ArrayList<String> findTypes()
        {
            int page = firstRow / (interval + 1);

            if (clonedTypes.containsKey(page))
                return clonedTypes.get(page);
            else
                return this.types;
        }

        /**
         * Unlike cloneColumns, it copies only once per page, so formatting two columns on the same
         * page keeps both changed types.
         */
        ArrayList<String> cloneTypes()
        {
            int page = firstRow / (interval + 1);

            if (!clonedTypes.containsKey(page))
                clonedTypes.put(page, (ArrayList<String>) result.types.clone());

            return clonedTypes.get(page);
        }
    } // ResultSet

    /**
     * All result sets of the last run or import, in statement order.
     */
    static class ResultSets
    {
        // One result set per statement
        ArrayList<ResultSet> rows = new ArrayList<ResultSet>();
        /**
         * Text collected alongside the results; a SNACKBAR report opens it as a dialog when it is
         * not empty.
         */
        StringBuffer buffer = new StringBuffer();

        /**
         * Empties each set's lists in place before dropping them, so any remaining holder of those
         * sets, such as result, also sees empty lists.
         */
        void clear()
        {
            for (int i = 0; i < rows.size(); i++)
            {
                rows.get(i).columns.clear();
                rows.get(i).types.clear();
                rows.get(i).rows.clear();
                rows.get(i).clonedColumns.clear();
                rows.get(i).clonedTypes.clear();
            }

            rows.clear();
            buffer.setLength(0);
        }

        /**
         * Puts every set on its first page. 250 rows with interval 99 give 0..99, 40 rows give
         * 0..39, and an empty set gets 0..0, which the paging and drawing code skip by checking
         * rows.size().
         */
        void fix()
        {
            for (int i = 0; i < rows.size(); i++)
            {
                if (rows.get(i).rows.size() != 0)
                {
                    rows.get(i).firstRow = 0;
                    rows.get(i).lastRow = Math.min(interval, rows.get(i).rows.size() - 1);
                }
                else
                {
                    rows.get(i).firstRow = 0;
                    rows.get(i).lastRow = 0;
                }
            }
        }
    } // ResultSets


    void hideTable()
    {
    }

    /**
     * Filtering with no reporting.
     */
    public void filter(String filterString)
    {
        filter(filterString, FilterAction.NONE, null);
    }

    /**
     * An empty filter redraws the whole current page at once. A non-empty one runs FilterTask,
     * which reports the message itself when done; without columns there is nothing to filter, so
     * only the message is shown.
     */
    public void filter(String filterString, FilterAction action, String message)
    {
        if (filterString.isEmpty())
        {
            printResult();

            switch (action)
            {
                case TOAST:
                    Common.toast(getActivity(), message);
                    break;
                case SNACKBAR:
                    Common.snackbar(getContext(), message, view);

                    // After the snackbar, any text in results.buffer is shown as a long message
                    // dialog, kept in dialog for dismissal.
                    if (results.buffer.length() != 0)
                        dialog = Common.toastl(getActivity(), results.buffer.toString().trim());
                    break;
                case NONE:
                default:
                    break;
            }
        }
        else
        {
            if (result.columns.size() > 0)
                new FilterTask(filterString, action, message).execute();
            else
            {
                switch (action)
                {
                    case TOAST:
                        Common.toast(getActivity(), message);
                        break;
                    case SNACKBAR:
                        Common.snackbar(getContext(), message, view);

                        if (results.buffer.length() != 0)
                            dialog = Common.toastl(getActivity(), results.buffer.toString().trim());
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
        }
    } // filter

    /**
     * Finds the rows of the current page that contain the filter text in any cell, scanning off
     * the main thread, then shows only those rows.
     */
    public class FilterTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        String query = null;
        String message = null;
        FilterAction action;
        List<ArrayList<String>> filtered_rows = new ArrayList<ArrayList<String>>();

        FilterTask(String query, FilterAction action, String message)
        {
            this.query = query;
            this.action = action;
            this.message = message;
        }

        /**
         * Orientation is locked while the task runs and unlocked in onPostExecute, so no rotation
         * happens while the progress dialog is up.
         */
        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                // Only rows firstRow..lastRow are searched, so a filter applies to the visible
                // page, not the whole result.
                if (result.rows.size() > 0)
                {
                    for (int i = result.firstRow; i <= result.lastRow; i++)
                    {
                        final ArrayList<String> row = result.rows.get(i);
                        boolean found = false;

                        for (int j = 0; j < row.size(); j++)
                        {
                            // Nulls are matched as the text "NULL", so the filter "nul" keeps rows
                            // with a null cell.
                            final String field = row.get(j) == null ? "NULL" : row.get(j);

                            // Case-insensitive substring match; the filter "ab" keeps a row
                            // containing "xABy". One matching cell is enough, so the scan stops at
                            // the first match.
                            if (StringUtils.containsIgnoreCase(field, query))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (found)
                            filtered_rows.add(row);

                        // Stops the scan if the fragment is detached; the exception's message goes
                        // to buffer and is toasted if the activity is still there.
                        if (getActivity() == null)
                            throw new Exception(getString(R.string.activity_is_null));
                    }
                }
            }
            catch (Exception e)
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }

            return null;
        } // doInBackground

        /**
         * Does nothing when detached. Otherwise the progress dialog closes, orientation is
         * unlocked, and either the matches are drawn and the message reported, or the error is
         * toasted.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                // The status chips still describe the unfiltered page of result, since set() reads
                // result for them.
                adapter.set(filtered_rows);

                switch (action)
                {
                    case TOAST:
                        Common.toast(getActivity(), this.message);
                        break;
                    case SNACKBAR:
                        Common.snackbar(getContext(), this.message, view);

                        if (results.buffer.length() != 0)
                            dialog = Common.toastl(getActivity(), results.buffer.toString().trim());
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // FilterTask


    void allocTable()
    {
    }


    /**
     * Draws the current page unfiltered. lastRow is inclusive, so firstRow 100 and lastRow 199
     * give subList(100, 200). A result with columns and no rows draws only the header.
     */
    void printResult()
    {
        if (result.columns.size() > 0)
        {
            // Force to update the variable 'result.rows'
            if (result.rows.size() > 0)
                adapter.set(result.rows.subList(result.firstRow, result.lastRow + 1));
            else
                adapter.set(new ArrayList<ArrayList<String>>());
        }
    }


    /**
     * Runs the editor text against database off the main thread into a fresh ResultSets, then
     * installs it as results, rebuilds tabs, writes the profile log and draws the first page.
     */
    public class QueryTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        ResultSets resultSets = new ResultSets();
        int count = 0;
        String database;
        String query;

        QueryTask(String database, String query)
        {
            this.database = database;
            this.query = query;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            // The progress dialog is passed to Common.setDialogCancelable together with mysql. In
            // doInBackground a dialog no longer showing is treated as a cancel request.
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            // The dialog is checked both before and after the ping, so a cancel during the ping
            // stops the statement from being sent.
            if (getActivity() != null && pd.isShowing())
            {
                // When the ping fails the task ends; onPostExecute then treats a non-empty buffer
                // as the error.
                if (!Common.ping(getActivity(), buffer, mysql))
                    return null;

                if (pd.isShowing())
                    count = mysql.mysql_query(this.database, this.query, buffer, resultSets);
                else
                    buffer.append("Statement cancelled due to client request");
            }
            else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Replaced before the error check, so results holds whatever this task collected even
            // when buffer reports an error.
            results = resultSets;

            if (buffer.length() == 0)
            {
                final TabLayout tabLayout = view.findViewById(R.id.tab);
                tabLayout.removeAllTabs();

                if (results.rows.size() > 1)
                {
                    tabLayout.setVisibility(View.VISIBLE);
                    selectedTab = 0;

                    for (int i = 0; i < results.rows.size(); i++)
                        tabLayout.addTab(tabLayout.newTab());
                }
                else
                    tabLayout.setVisibility(View.GONE);

                // Force to update the variable 'result'
                if (results.rows.size() > 0)
                    QueryFragment.result = results.rows.get(0);

                // Runs after result is set to the first set, so result also starts on its first
                // page.
                results.fix();

                allocTable();
                // Make the query log
                switch (results.rows.size())
                {
                    case 0:  // DML
                        QueryFragment.log.result = String.valueOf(count) + getString(
                                R.string.rows_affected

                        );
                        break;
                    case 1: // DQL
                        if (count == 0)
                        {
                            QueryFragment.log.result = String.valueOf(QueryFragment.result.rows.size()) + getString(
                                    R.string.rows_selected
                            );
                        }
                        else
                        {
                            QueryFragment.log.result = String.valueOf(QueryFragment.result.rows.size()) + getString(
                                    R.string.rows_selected
                            ) + ", " + String.valueOf(count) + getString(
                                    R.string.rows_affected
                            );
                        }
                        break;
                    default: // multiple DML + DQL
                        QueryFragment.log.result = "{";
                        for (int i = 0; i < results.rows.size(); i++)
                        {
                            QueryFragment.log.result += results.rows.get(i).rows.size();

                            if (i != results.rows.size() - 1)
                                QueryFragment.log.result += ", ";
                        }
                        QueryFragment.log.result += "}" + getString(
                                R.string.rows_selected
                        );
                        if (count != 0)
                        {
                            QueryFragment.log.result += ", " + String.valueOf(count) + getString(
                                    R.string.rows_affected
                            );
                        }
                        break;
                }
                QueryFragment.log.query_time = mysql.query_time;
                QueryFragment.log.fetch_time = mysql.fetch_time;
                QueryFragment.log.plan = mysql.plan;

                // The SNACKBAR action reports the log line and then shows any text in
                // results.buffer.
                applyFilter(FilterAction.SNACKBAR, QueryFragment.log.result);

                if (getTable() != null)
                    fab.show();
            }
            else
            {
                // DML error or DQL error
                QueryFragment.log.result = buffer.toString();
                QueryFragment.log.query_time = 0;
                QueryFragment.log.fetch_time = 0;
                QueryFragment.log.plan = null;

                dialog = Common.toastl(getActivity(), buffer.toString());
            }
        } // onPostExecute
    } // QueryTask

    /**
     * Reformats the SQL in the given editor with SqlFormatter off the main thread and writes the
     * result back on success.
     */
    public class BeautifyTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        String formatted_sql_code = null;
        EditText query;

        BeautifyTask(EditText query)
        {
            this.query = query;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                // Four spaces per indentation level.
                formatted_sql_code = SqlFormatter.format(query.getText().toString(), "    ");
            }
            catch (Exception | NoClassDefFoundError e)
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
                query.setText(formatted_sql_code);
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // BeautifyTask


    /**
     * Runs the bound select built by formatColumnReal and writes the returned values into one
     * column of the current page, recording the new type for that page.
     */
    public class FormatTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        String database;
        String query;
        ArrayList<String> binds = null;
        int index;
        ArrayList<ArrayList<String>> resultRows = new ArrayList<ArrayList<String>>();
        ArrayList<String> resultTypes = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();


        FormatTask(String database, String query, int index, ArrayList<String> binds)
        {
            this.database = database;
            this.query = query;
            this.index = index;
            this.binds = binds;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            Common.setDialogCancelable(pd, mysql);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            // Same cancel handling as QueryTask: a dismissed dialog before or after the ping stops
            // the statement.
            if (getActivity() != null && pd.isShowing())
            {
                if (!Common.ping(getActivity(), buffer, mysql))
                    return null;

                if (pd.isShowing())
                    mysql.mysql_bind_query(database, query, binds, resultRows, resultTypes, buffer);
                else
                    buffer.append("Statement cancelled due to client request");
            }
            else
                buffer.append("Statement cancelled due to client request");

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                // The first returned row has one value per bound cell, in page order. Value i
                // replaces column index of row firstRow+i, so with firstRow 100 the third value
                // goes to row 102.
                for (int i = 0; i < resultRows.get(0).size(); i++)
                    QueryFragment.result.rows.get(
                            QueryFragment.result.firstRow + i).set(index, resultRows.get(0).get(i));

                // Only the page's cloned type list changes; other pages keep the original type,
                // which compare() then uses for sorting.
                QueryFragment.result.cloneTypes().set(index, resultTypes.get(0));
                applyFilter(FilterAction.TOAST, getString(R.string.formatted));
            }
            else
                dialog = Common.toastl(getActivity(), buffer.toString());
        } // onPostExecute
    } // FormatTask


    /**
     * Menu of editor actions: clear the text, show it or hide it. The action matching the editor's
     * current visibility is disabled.
     */
    void more()
    {
        final EditText queryText = view.findViewById(R.id.query);
        final ImageButton moreButton = view.findViewById(R.id.more);

        final PopupMenu popupMenu = new PopupMenu(getContext(), moreButton);

        final PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.query_clear:
                        queryText.setText("");
                        break;
                    case R.id.query_show:
                        queryText.setVisibility(View.VISIBLE);
                        break;
                    case R.id.query_hide:
                        queryText.setVisibility(View.GONE);
                        break;
                }

                return true;
            }
        };

        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.inflate(R.menu.query_more);

        if (queryText.getVisibility() == View.VISIBLE)
            popupMenu.getMenu().findItem(R.id.query_show).setEnabled(false);
        else
            popupMenu.getMenu().findItem(R.id.query_hide).setEnabled(false);

        popupMenu.setGravity(Gravity.RIGHT);
        MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
        popupMenu.show();
    } // more

    /**
     * Asks for an export format and starts the matching create-document flow; the file is written
     * in onActivityResult. An empty editor is refused first.
     */
    void export()
    {
        EditText query = view.findViewById(R.id.query);

        if (query.getText().toString().isEmpty())
        {
            Common.toast(getActivity(), getString(R.string.query_was_empty));
            return;
        }

        final String[] items = {
                        "JSON",
                        "CSV",
                        "HTML"};
        final int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                setTitle(Common.getString(getString(R.string.select_format)));

        builder.setNegativeButton(
                Common.getString(getString(R.string.cancel)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        // Item positions map to saveQuery for JSON, saveCSV and saveHTML, in the order of items.
        builder.setSingleChoiceItems(
                items,
                0,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch (item)
                        {
                            case 0:
                                saveQuery();
                                break;
                            case 1:
                                saveCSV();
                                break;
                            case 2:
                                saveHTML();
                                break;
                        }

                        dialog.dismiss();
                    }
                });

        dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    } // export

    /**
     * Writes the whole result, not just the current page, as one JSON object, together with the
     * editor text, database, key columns, comments and base table, to a document picked by the
     * user.
     */
    public class JSONExportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;
        String query;

        JSONExportTask(Uri uri, String query)
        {
            this.uri = uri;
            this.query = query;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                // Mode "wt" opens for writing and truncates, so replacing an existing file leaves
                // no trailing bytes from its old content.
                output = getContext().getContentResolver().openOutputStream(uri, "wt");

                JSONObject json = new JSONObject();
                JSONArray    columnsJson = new JSONArray();
                JSONArray    typesJson = new JSONArray();
                JSONArray    rowsJson = new JSONArray();
                JSONArray    keyColumnsJson = new JSONArray();
                JSONArray    commentsJson = new JSONArray();
                ArrayList<String> keys = jsonKeys(result.columns);

                for (int i = 0; i < result.columns.size(); i++)
                    columnsJson.put(result.columns.get(i));

                for (int i = 0; i < result.types.size(); i++)
                    typesJson.put(result.types.get(i));

                for (int i = 0; i < result.rows.size(); i++)
                {
                    final JSONObject rowJson = new JSONObject();

                    // org.json's put with a null value removes the key, so null cells are left out
                    // of the row object; JSONImportTask turns a missing key back into null.
                    for (int j = 0; j < result.columns.size(); j++)
                        rowJson.put(keys.get(j), result.rows.get(i).get(j));

                    rowsJson.put(rowJson);

                    if (getActivity() == null)
                        throw new Exception(getString(R.string.activity_is_null));
                }

                for (String keycolumn : mysql.keyColumns)
                    keyColumnsJson.put(keycolumn);

                for (String comment : mysql.comments)
                    commentsJson.put(comment);

                json.put("database", database);
                json.put("query", this.query);
                json.put("columns", columnsJson);
                json.put("types", typesJson);
                json.put("rows", rowsJson);
                json.put("keycolumns", keyColumnsJson);
                json.put("comments", commentsJson);
                // A null baseTable is likewise left out, and an import of such a file gives a
                // result that cannot be edited.
                json.put("table", mysql.baseTable);
                IOUtils.write(json.toString().getBytes(), output);
            }
            catch (Exception | OutOfMemoryError e) // for OutOfMemoryError
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                // Reports the row count of the whole result, matching what was written.
                Common.snackbar(
                        getContext(),
                        String.valueOf(QueryFragment.result.rows.size()) + getString(
                                R.string.rows_exported),
                        view);
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // JSONExportTask


    /**
     * Asks the system to create a CSV document named query_ plus a local timestamp; request code
     * 993 makes onActivityResult start CSVExportTask with the chosen uri.
     */
    void saveCSV()
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/comma-separated-values");
            intent.putExtra(
                    Intent.EXTRA_TITLE,
                    "query_" +
                            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(new Date()) +
                            ".csv");
            startActivityForResult(intent, 993);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // saveCSV

    /**
     * Same for JSON, with request code 999 leading to JSONExportTask.
     */
    void saveQuery()
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(
                    Intent.EXTRA_TITLE,
                    "query_" +
                            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(new Date()) +
                            ".json");
            startActivityForResult(intent, 999);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // saveQuery

    /**
     * Asks for an import format; JSON and CSV open a document picker whose result replaces the
     * table, while HTML opens the chosen file in another app.
     */
    void import2()
    {
        final String[] items = {
                "JSON",
                "CSV",
                "HTML"};
        final int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                setTitle(Common.getString(getString(R.string.select_format)));

        builder.setNegativeButton(
                Common.getString(getString(R.string.cancel)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        builder.setSingleChoiceItems(
                items,
                0,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch (item)
                        {
                            case 0:
                                loadQuery();
                                break;
                            case 1:
                                loadCSV();
                                break;
                            case 2:
                                loadHTML();
                                break;
                        }

                        dialog.dismiss();
                    }
                });

        dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    } // import2

    void loadCSV()
    {
        try
        {
            // File picker
            // Storage Access Framework
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(
                    Intent.EXTRA_MIME_TYPES, new String[]{
                            "text/csv", "text/comma-separated-values"
                    });
            // Request code 992 makes onActivityResult clear the table and start CSVImportTask.
            startActivityForResult(intent, 992);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // loadCSV

    void loadQuery()
    {
        try
        {
            // File picker
            // Storage Access Framework
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/json",
                "application/octet-stream"});
            // Request code 996 makes onActivityResult clear the table and start JSONImportTask.
            startActivityForResult(intent, 996);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // loadQuery

    /**
     * Reads a file in the JSONExportTask format back into columns, types and rows, and restores
     * base table, key columns and comments so the rows can be edited again.
     */
    public class JSONImportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        InputStreamReader input = null;
        String importedDatabase;
        String importedQuery;
        ArrayList<String> importedColumns = new ArrayList<String>();
        ArrayList<String> importedTypes = new ArrayList<String>();
        ArrayList<ArrayList<String>> importedRows = new ArrayList<ArrayList<String>>();

        JSONImportTask(Uri uri)
        {
            this.uri = uri;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            Json json = null;

            try
            {
                input = new InputStreamReader(getContext().getContentResolver().openInputStream(uri));
                // Lenient parsing accepts some JSON that strict parsing would reject.
                json = new GsonBuilder().setLenient().create().fromJson(input, Json.class);

                // A file without a database value is refused, since the title and later statements
                // need one.
                if (json.database == null)
                    throw new Exception(getString(R.string.no_value_for_database));

                importedDatabase = json.database;
                importedQuery = json.query;
                importedColumns = json.columns;
                importedTypes = json.types;
                ArrayList<String> keys = jsonKeys(importedColumns);

                for (int i = 0; i < json.rows.size(); i++)
                {
                    final Map<String, String> rows = json.rows.get(i);
                    final ArrayList<String> field = new ArrayList<String>();

                    // Cells are placed by column position through the same keys the export wrote;
                    // a missing key, which is how export records a null, becomes null.
                    for (int j = 0; j < importedColumns.size(); j++)
                    {
                        if (rows.containsKey(keys.get(j)))
                            field.add(rows.get(keys.get(j)));
                        else
                            field.add(null);
                    }

                    importedRows.add(field);

                    if (getActivity() == null)
                        throw new Exception(getString(R.string.activity_is_null));
                }

                // These writes to mysql happen on the background thread, before onPostExecute
                // installs the rows.
                mysql.baseTable = json.table;
                mysql.keyColumns.clear();

                for (int i = 0; i < json.keycolumns.size(); i++)
                    mysql.keyColumns.add(json.keycolumns.get(i));

                mysql.comments.clear();
                // comments may be absent from the file; keycolumns is read without such a check.
                if (json.comments != null)
                {
                    for (int i = 0; i < json.comments.size(); i++)
                        mysql.comments.add(json.comments.get(i));
                }
            }
            catch (Exception | OutOfMemoryError e) // for OutOfMemoryError
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                // onActivityResult cleared results before starting this task, so the imported set
                // becomes the only one.
                QueryFragment.result = new ResultSet(importedColumns, importedTypes, importedRows);
                QueryFragment.results.rows.add(QueryFragment.result);

                database = importedDatabase;
                parent.getSupportActionBar().setTitle(Common.
                        getString(getString(R.string.query) + "@" + database));

                final EditText text = view.findViewById(R.id.query);
                text.setText(importedQuery);

                // Starts on the first page the same way ResultSets.fix does.
                if (QueryFragment.result.rows.size() != 0)
                {
                    QueryFragment.result.firstRow = 0;
                    QueryFragment.result.lastRow = Math.min(QueryFragment.interval, QueryFragment.result.rows.size() - 1);
                }
                else
                {
                    QueryFragment.result.firstRow = 0;
                    QueryFragment.result.lastRow = 0;
                }

                allocTable();
                applyFilter(FilterAction.SNACKBAR, String.valueOf(QueryFragment.result.rows.size()) + getString(
                        R.string.rows_imported));

                if (getTable() != null)
                    fab.show();
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // JSONImportTask


    /**
     * Writes the column names and then every row of the result as CSV to a document picked by the
     * user.
     */
    public class CSVExportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;

        CSVExportTask(Uri uri)
        {
            this.uri = uri;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                output = getContext().getContentResolver().openOutputStream(uri, "wt");

                CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(output));

                // Without columns nothing is written, leaving an empty file.
                if (result.columns.size() > 0)
                {
                    csvWriter.writeNext(result.columns.toArray(new String[0]));

                    for (int i = 0; i < result.rows.size(); i++)
                    {
                        csvWriter.writeNext(result.rows.get(i).toArray(new String[0]));

                        if (getActivity() == null)
                            throw new Exception(getString(R.string.activity_is_null));
                    }
                }

                // Closing the writer flushes buffered text to output before finally closes the
                // stream itself.
                csvWriter.close();
            }
            catch (Exception | OutOfMemoryError e) // for OutOfMemoryError
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                Common.snackbar(
                        getContext(),
                        String.valueOf(QueryFragment.result.rows.size()) + getString(
                                R.string.rows_exported),
                        view);
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // CSVExportTask


    /**
     * Reads a CSV document into a new result: first line as column names, every later line as a
     * row. The result has no base table, so it cannot be edited.
     */
    public class CSVImportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;
        InputStreamReader input = null;
        ArrayList<String> importedColumns = new ArrayList<String>();
        ArrayList<String> importedTypes = new ArrayList<String>();
        ArrayList<ArrayList<String>> importedRows = new ArrayList<ArrayList<String>>();

        CSVImportTask(Uri uri)
        {
            this.uri = uri;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                input = new InputStreamReader(getContext().getContentResolver().openInputStream(uri));

                // EMPTY_SEPARATORS makes a field with nothing between two separators null, while a
                // quoted empty field stays "". No escape character means backslashes are read as
                // ordinary text.
                CSVReader csvReader = new CSVReaderBuilder(input).
                        withCSVParser(new CSVParserBuilder().withFieldAsNull(
                                CSVReaderNullFieldIndicator.EMPTY_SEPARATORS).
                                withEscapeChar(CSVWriter.NO_ESCAPE_CHARACTER).build()).build();
                String[] lines;

                while ((lines = csvReader.readNext()) != null)
                {
                    // Only the first line read becomes the header; later lines are rows.
                    if (importedColumns.size() == 0)
                    {
                        Collections.addAll(importedColumns, lines);
                    }
                    else
                    {
                        ArrayList<String> field = new ArrayList<String>();
                        Collections.addAll(field, lines);

                        // Every row must have as many fields as the header. One short or long line
                        // fails the whole import with column_count_mismatch.
                        if (importedColumns.size() == field.size())
                        {
                            importedRows.add(field);

                            if (getActivity() == null)
                                throw new Exception(getString(R.string.activity_is_null));
                        }
                        else
                            throw new Exception(getString(R.string.column_count_mismatch));
                    }
                }

                // Every column gets the type "varchar(1)", so compare() sorts CSV data as text:
                // "10" comes before "9".
                for (int i = 0; i < importedColumns.size(); i++)
                    importedTypes.add("varchar(1)");

                // The imported rows come from no table, so editing actions stay disabled.
                mysql.baseTable = null;
                mysql.keyColumns.clear();
                mysql.comments.clear();
            }
            catch (Exception | OutOfMemoryError e) // for OutOfMemoryError
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                QueryFragment.result = new ResultSet(importedColumns, importedTypes, importedRows);
                QueryFragment.results.rows.add(QueryFragment.result);

                final EditText text = view.findViewById(R.id.query);
                // The editor is cleared because a CSV file carries no query text.
                text.setText("");

                if (QueryFragment.result.rows.size() != 0)
                {
                    QueryFragment.result.firstRow = 0;
                    QueryFragment.result.lastRow = Math.min(QueryFragment.interval, QueryFragment.result.rows.size() - 1);
                }
                else
                {
                    QueryFragment.result.firstRow = 0;
                    QueryFragment.result.lastRow = 0;
                }

                allocTable();
                applyFilter(FilterAction.SNACKBAR, String.valueOf(QueryFragment.result.rows.size()) + getString(
                        R.string.rows_imported));
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // CSVImportTask


    /**
     * Runs BeautifyTask on the editor; called once the user confirms.
     */
    void beautifyReal()
    {
        EditText text = view.findViewById(R.id.query);
        new BeautifyTask(text).execute();
    }

    /**
     * Asks for confirmation before reformatting, since the formatted text replaces the editor's
     * content. An empty editor is refused.
     */
    void beautify()
    {
        EditText text = view.findViewById(R.id.query);

        if (text.getText().toString().isEmpty())
        {
            Common.toast(getActivity(), getString(R.string.query_was_empty));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                setMessage(getString(R.string.do_you_want_to_beautify_query));

        builder.setPositiveButton(
                Common.getString(getString(R.string.ok)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        beautifyReal();
                    }
                });

        builder.setNegativeButton(
                Common.getString(getString(R.string.cancel)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Stores a bookmark with database, query, current date, the given name and mysql.alias, at the
     * front of the list or not depending on add_first. Storage is written later in onPause.
     */
    void bookmarkAddReal(
            String database,
            String query,
            String alias,
            boolean add_first)
    {
        try
        {
            JSONObject bookmarkObject = new JSONObject();

            bookmarkObject.put("database", database);
            bookmarkObject.put("query", query);
            bookmarkObject.put("date", Common.getDate(getActivity()));
            bookmarkObject.put("alias", alias);
            bookmarkObject.put("url", mysql.alias);
            bookmark.put(bookmarkObject, add_first);

            Common.toast(getActivity(), getString(R.string.bookmark_added));
            bookmarkDirty = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // bookmarkAddReal

    /**
     * Asks for a bookmark name and whether it goes first, preselecting the switch from the
     * ADD_FIRST setting.
     */
    void bookmarkAdd()
    {
        final EditText text = view.findViewById(R.id.query);

        if (text.getText().toString().isEmpty())
        {
            Common.toast(getActivity(), getString(R.string.query_was_empty));
            return;
        }

        final SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        final boolean add_first = sharedPreferences.getBoolean("ADD_FIRST", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        TextView title = (TextView)inflater.inflate(R.layout.alert_title, null);
        title.setText(getString(R.string.please_type_a_query_name));
        builder.setCustomTitle(title);

        View alertLayout = inflater.inflate(R.layout.bookmark_add, null);
        final EditText bookmark = alertLayout.findViewById(R.id.text);
        final Switch checkBox = alertLayout.findViewById(R.id.checkBox);
        bookmark.setHint(getString(R.string.name));
        checkBox.setChecked(add_first);

        builder.setView(alertLayout);
        builder.setPositiveButton(
                Common.getString(getString(R.string.ok)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // The dialog is already dismissed, so an empty name only shows a toast and
                        // nothing is stored.
                        if (bookmark.getText().toString().isEmpty())
                        {
                            Common.toast(getActivity(), getString(R.string.name_was_empty));
                            return;
                        }

                        final SharedPreferences sharedPreferences =
                                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Remembers the switch so the next bookmark dialog starts with the same
                        // choice.
                        editor.putBoolean("ADD_FIRST", checkBox.isChecked());
                        editor.commit();

                        bookmarkAddReal(
                                database,
                                text.getText().toString(),
                                bookmark.getText().toString(),
                                checkBox.isChecked());
                    }
                });
        builder.setNegativeButton(
                Common.getString(getString(R.string.cancel)),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    } // bookmarkAdd

    /**
     * Opens the bookmark list for this database and alias; request code 998 makes onActivityResult
     * load the chosen query and run it.
     */
    void bookmarks()
    {
        final Intent intent = new Intent(getContext(), BookmarkActivity.class);
        intent.putExtra("database", database);
        intent.putExtra("url", mysql.alias);
        startActivityForResult(intent, 998);
    } // bookmarks

    /**
     * Starts a run of the editor text: clears table and results, records the run in log and
     * history, then starts QueryTask.
     */
    void selectQuery()
    {
        final EditText text = view.findViewById(R.id.query);

        if (text.getText().toString().isEmpty())
        {
            Common.toast(getActivity(), getString(R.string.query_was_empty));
            return;
        }

        // Adapter first, then results. Clearing results empties lists the adapter's subList still
        // points at, so the adapter must already hold new lists.
        adapter.clear();
        results.clear();
        QueryFragment.result = new ResultSet();

        // The timestamp is set before historyAdd, which copies it into the history entry.
        QueryFragment.log.timestamp = Common.getDate(getActivity());
        QueryFragment.log.database = database;
        QueryFragment.log.query = text.getText().toString();
        // History entries from a run carry the alias "?".
        historyAdd(database, text.getText().toString(), "?");
        new QueryTask(database, text.getText().toString()).execute();
    } // selectQuery

    /**
     * Moves back one full page; earlier pages are always full, so firstRow + interval is within
     * range. From 200..249 with interval 99 it goes to 100..199.
     */
    void pageLeft()
    {
        if (result.rows.size() == 0)
            return;

        if (result.firstRow == 0)
            return;

        result.firstRow -= (interval + 1);
        result.lastRow = result.firstRow + interval;

        applyFilter();
    }

    /**
     * Moves forward, with the last page possibly short. With 250 rows and interval 99, 100..199
     * goes to 200..min(299,249) = 200..249.
     */
    void pageRight()
    {
        if (result.rows.size() == 0)
            return;

        if (result.lastRow == result.rows.size() - 1)
            return;

        result.firstRow = result.lastRow + 1;
        result.lastRow = Math.min(result.firstRow + interval, result.rows.size() - 1);

        applyFilter();
    }

    /**
     * Returns to the first page; with 40 rows and interval 99 it becomes 0..39.
     */
    void pageFirst()
    {
        if (result.rows.size() == 0)
            return;

        if (result.firstRow == 0)
            return;

        result.firstRow = 0;
        result.lastRow = Math.min(interval, result.rows.size() - 1);

        applyFilter();
    }

    /**
     * Jumps to the last page. With 250 rows and interval 99, page = 249 / 100 = 2 and length = 249
     * % 100 = 49, so the page is 200..249.
     */
    void pageLast()
    {
        if (result.rows.size() == 0)
            return;

        if (result.lastRow == result.rows.size() - 1)
            return;

        final int page = (result.rows.size() - 1) /
                (QueryFragment.interval + 1);
        final int length = ((result.rows.size() - 1) % (QueryFragment.interval + 1));

        result.firstRow = page * (QueryFragment.interval + 1);
        result.lastRow = result.firstRow + length;

        applyFilter();
    }

    /**
     * Shows the last statement's log as a single row in RowActivity, with the two durations in
     * milliseconds.
     */
    void profile()
    {
        if (log.query == null)
        {
            Common.toast(getActivity(), getString(R.string.profile_was_empty));
            return;
        }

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

        final Intent intent = new Intent(getContext(), RowActivity.class);
        intent.putExtra("title", getString(R.string.profile));
        BigBundle.putStringArrayListExtra("row_columns", columns);
        BigBundle.putStringArrayListExtra("row_rows", rows);
        startActivity(intent);
    } // profile

    /**
     * Opens history; request code 991 makes onActivityResult load the chosen query and run it, as
     * with bookmarks.
     */
    void history()
    {
        final Intent intent = new Intent(getContext(), HistoryActivity.class);
        startActivityForResult(intent, 991);
    }

    /**
     * Adds a history entry with the database, query, the log's timestamp, the given alias and
     * mysql.alias. The dirty flag makes onPause save it.
     */
    void historyAdd(String database, String query, String bookmark)
    {
        try
        {
            JSONObject historyObject = new JSONObject();

            historyObject.put("database", database);
            historyObject.put("query", query);
            historyObject.put("date", log.timestamp);
            historyObject.put("alias", bookmark);
            historyObject.put("url", mysql.alias);

            history.put(historyObject);
            historyDirty = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // historyAdd


    /**
     * Header cells get the column menu; value cells get the row menu.
     */
    void popupColumn(TextView textView, boolean column)
    {
        if (column)
            textView.setOnClickListener(columnOnClickListener);
        else
            textView.setOnClickListener(valueOnClickListener);
    }

    /**
     * Column menu for a header cell: copy the column name or all names, format the column's values
     * on this page with SQL, or sort this page by the column.
     */
    View.OnClickListener columnOnClickListener = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            selectedColumn = (TextView)view;
            final PopupMenu popupMenu = new PopupMenu(getContext(), view);
            final PopupMenu.OnMenuItemClickListener listener =
                    new PopupMenu.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            switch (item.getItemId())
                            {
                                case R.id.query_copy_column:
                                    if (selectedColumn != null)
                                    {
                                        final int index = ((MyTextView)selectedColumn).getIndex();

                                        try
                                        {
                                            final ClipboardManager clipboard =
                                                    (ClipboardManager)getActivity().
                                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Copies from result.columns, so sort markers added to
                                            // the page's cloned names are not included.
                                            clipboard.setPrimaryClip(ClipData.newPlainText(
                                                    "copy_column",
                                                    result.columns.get(index)));

                                            Common.toast(getActivity(), getString(R.string.copied));
                                        }
                                        catch (Exception e)
                                        {
                                            Common.toast(getActivity(), e.getMessage());
                                        }
                                    }
                                    break;

                                case R.id.query_copy_row:
                                    if (selectedColumn != null)
                                    {
                                        // Copies all column names joined by commas, for example
                                        // "id,name,price".
                                        final StringBuffer buffer = new StringBuffer();

                                        for (int i = 0; i < result.columns.size(); i++)
                                        {
                                            buffer.append(result.columns.get(i));

                                            if (i != result.columns.size() - 1)
                                                buffer.append(",");
                                        }

                                        try
                                        {
                                            final ClipboardManager clipboard =
                                                    (ClipboardManager)getActivity().
                                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(ClipData.newPlainText(
                                                    "copy_row",
                                                    buffer.toString()));

                                            Common.toast(getActivity(), getString(R.string.copied));
                                        }
                                        catch (Exception e)
                                        {
                                            Common.toast(getActivity(), e.getMessage());
                                        }
                                    }
                                    break;

                                case R.id.query_format_column:
                                    if (selectedColumn != null)
                                    {
                                        if (result.rows.size() > 0)
                                        {
                                            final int index = ((MyTextView)selectedColumn).getIndex();
                                            final SharedPreferences sharedPreferences = getActivity().
                                                    getSharedPreferences("settings", Context.MODE_PRIVATE);
                                            // The last format used is remembered in FORMAT_COLUMN;
                                            // the default is "upper(?::text)". The "?" marks where
                                            // each cell value is bound in formatColumnReal.
                                            String format = sharedPreferences.getString(
                                                    "FORMAT_COLUMN",
                                                    "upper(?::text)");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            LayoutInflater inflater = getLayoutInflater();
                                            TextView title = (TextView)inflater.inflate(R.layout.alert_title, null);
                                            title.setText(getString(R.string.please_type_a_column_format));
                                            builder.setCustomTitle(title);

                                            View alertLayout = inflater.inflate(R.layout.format_column, null);
                                            final EditText text = alertLayout.findViewById(R.id.text);
                                            formatText = text;
                                            text.setText(format);

                                            builder.setView(alertLayout);
                                            builder.setPositiveButton(
                                                    Common.getString(getString(R.string.ok)),
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();

                                                            // The dialog is already dismissed, so an empty
                                                            // format only shows a toast.
                                                            if (text.getText().toString().isEmpty())
                                                            {
                                                                Common.toast(getActivity(), getString(R.string.format_was_empty));
                                                                return;
                                                            }

                                                            final SharedPreferences sharedPreferences =
                                                                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                            editor.putString("FORMAT_COLUMN", text.getText().toString());
                                                            editor.commit();

                                                            formatColumnReal(
                                                                    database,
                                                                    text.getText().toString(),
                                                                    index);
                                                        }
                                                    });
                                            builder.setNegativeButton(
                                                    Common.getString(getString(R.string.cancel)),
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            // Created without a listener and given one after
                                            // show(), so tapping it opens bookmarks without
                                            // closing the dialog; the chosen query comes back
                                            // through request code 994 into formatText.
                                            builder.setNeutralButton(
                                                    Common.getString(getString(R.string.bookmark)), null);
                                            dialog = builder.show();
                                            Common.setDialogButtonColor(dialog, getActivity(), true);

                                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    final Intent intent = new Intent(getContext(), BookmarkActivity.class);
                                                    intent.putExtra("database", database);
                                                    intent.putExtra("url", mysql.alias);
                                                    startActivityForResult(intent, 994);
                                                }
                                            });
                                        }
                                    }
                                    break;

                                case R.id.query_sort_ascending:
                                    if (selectedColumn != null)
                                    {
                                        if (result.rows.size() > 0)
                                        {
                                            final int index = ((MyTextView)selectedColumn).getIndex();

                                            try
                                            {
                                                // Ascending order with nulls first; non-null values
                                                // are compared by compare() according to the column
                                                // type.
                                                final Comparator<ArrayList<String>> comparator =
                                                        (a, b) ->
                                                {
                                                    String str1 = a.get(index);
                                                    String str2 = b.get(index);

                                                    if (str1 == null)
                                                    {
                                                        if (str2 == null)
                                                            return 0;
                                                        else
                                                            return -1;
                                                    }
                                                    else if (str2 == null)
                                                        return 1;

                                                    return compare(str1, str2, index);
                                                };

                                                // Sorting a subList view reorders the same range of
                                                // result.rows, so only the current page is sorted
                                                // and the order stays after paging away.
                                                Collections.sort(
                                                        result.rows.subList(
                                                                result.firstRow,
                                                                result.lastRow + 1),
                                                        comparator);
                                                // Marks the sorted column for this page only, in a
                                                // fresh clone of the original names.
                                                final ArrayList<String> a = result.cloneColumns();
                                                a.set(index, a.get(index) + " \u25b3");
                                                applyFilter(FilterAction.TOAST,
                                                        getString(R.string.sort_ascending));
                                            }
                                            catch (Exception e)
                                            {
                                                // A value that does not parse as the column's
                                                // numeric type, such as "abc" in an int4 column,
                                                // stops the sort with a conversion message.
                                                if (e instanceof NumberFormatException)
                                                {
                                                    Common.toast(
                                                            getActivity(),
                                                            "Conversion failed when converting data type from string: " +
                                                                    e.getMessage());
                                                }
                                                else
                                                    Common.toast(getActivity(), e.getMessage());
                                            }
                                        }
                                    }
                                    break;

                                case R.id.query_sort_descending:
                                    if (selectedColumn != null)
                                    {
                                        if (result.rows.size() > 0)
                                        {
                                            final int index = ((MyTextView)selectedColumn).getIndex();

                                            try
                                            {
                                                // Descending order with nulls last; the arguments
                                                // are swapped when calling compare().
                                                final Comparator<ArrayList<String>> comparator =
                                                        (a, b) ->
                                                {
                                                    String str1 = a.get(index);
                                                    String str2 = b.get(index);

                                                    if (str2 == null)
                                                    {
                                                        if (str1 == null)
                                                            return 0;
                                                        else
                                                            return -1;
                                                    }
                                                    else if (str1 == null)
                                                        return 1;

                                                    return compare(str2, str1, index);
                                                };

                                                Collections.sort(
                                                        result.rows.subList(
                                                                result.firstRow,
                                                                result.lastRow + 1),
                                                        comparator);
                                                final ArrayList<String> a = result.cloneColumns();
                                                a.set(index, a.get(index) + " \u25bd");
                                                applyFilter(FilterAction.TOAST,
                                                        getString(R.string.sort_descending));
                                            }
                                            catch (Exception e)
                                            {
                                                if (e instanceof NumberFormatException)
                                                {
                                                    Common.toast(
                                                            getActivity(),
                                                            "Conversion failed when converting data type from string: " +
                                                                    e.getMessage());
                                                }
                                                else
                                                    Common.toast(getActivity(), e.getMessage());
                                            }
                                        }
                                    }
                                    break;
                            }

                            selectedColumn = null;
                            return true;
                        }
                    };

            popupMenu.setOnMenuItemClickListener(listener);
            popupMenu.inflate(R.menu.query_item_menu_header);

            // Sorting and formatting need rows; copying names still works on an empty result.
            if (result.rows.size() == 0)
            {
                popupMenu.getMenu().findItem(R.id.query_sort_ascending).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.query_sort_descending).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.query_format_column).setEnabled(false);
            }

            popupMenu.setGravity(Gravity.RIGHT);
            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
            popupMenu.show();
        }
    };

    /**
     * Builds one select with the format repeated for each row of the current page, binding that
     * row's cell for each "?". For rows 0..2 and format "upper(?::text)" it sends "select
     * upper(?::text), upper(?::text), upper(?::text)" with the three cells as binds.
     */
    void formatColumnReal(String name, String query, int column)
    {
        // convert column values to binds
        StringBuffer buffer = new StringBuffer("select ");
        ArrayList<String> binds = new ArrayList<String>();

        for (int i = result.firstRow; i <= result.lastRow; i++)
        {
            buffer.append(query);

            if (i != result.lastRow)
                buffer.append(", ");

            binds.add(result.rows.get(i).get(column));
        }

        new FormatTask(name, buffer.toString(), column, binds).execute();
    } // formatColumnReal

    /**
     * Compares by the column's type name up to the first "(": "numeric(10,2)" compares as
     * BigDecimal and "varchar(1)" falls through to string order. Numeric values that do not parse
     * throw NumberFormatException to the caller.
     */
    int compare(String a, String b, int index)
    {
        final ArrayList<String> types = result.findTypes();
        String type = types.get(index).split("\\(")[0];

        switch (type)
        {
            case "serial":
            case "int2":
            case "int4":
                return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
            case "bigserial":
            case "int8":
                return Long.valueOf(Long.parseLong(a)).compareTo(Long.parseLong(b));
            case "float4":
            case "float8":
                return Double.valueOf(Double.parseDouble(a)).compareTo(Double.parseDouble(b));
            case "numeric":
                return new BigDecimal(a).compareTo(new BigDecimal(b));
            default:
                return a.compareTo(b);
        }
    } // compare

    /**
     * Row menu for a value cell: insert, update, delete or clone the row through UpdateActivity,
     * copy or view the row or the cell.
     */
    View.OnClickListener valueOnClickListener = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            selectedColumn = (TextView)view;

            final PopupMenu popupMenu = new PopupMenu(getContext(), view);
            final PopupMenu.OnMenuItemClickListener listener =
                    new PopupMenu.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            switch (item.getItemId())
                            {
                                case R.id.query_insert_row:
                                    if (selectedColumn != null)
                                        add();
                                    break;

                                case R.id.query_update_row:
                                    if (selectedColumn != null)
                                    {
                                        // Editing needs a base table; the menu items are disabled
                                        // then too, but the check is repeated here.
                                        if (getTable() == null)
                                        {
                                            Common.toast(getActivity(), getString(R.string.query_was_not_updatable));
                                            return false;
                                        }

                                        // The cell's parent is its row layout, whose id is unique
                                        // thanks to findId, so the lookup finds that row in the
                                        // fragment's view.
                                        final int index = ((View)selectedColumn.getParent()).getId();
                                        final LinearLayout layout = QueryFragment.this.view.findViewById(index);

                                        if (layout != null)
                                        {
                                            ArrayList<String> fields = new ArrayList<String>();
                                            int size = 0;

                                            for (int i = 0; i < layout.getChildCount(); i++)
                                            {
                                                MyTextView textView = (MyTextView) layout.getChildAt(i);
                                                // Sums full value lengths, not the shortened text
                                                // shown. A row whose values total more than 65535
                                                // characters is refused with its size appended to
                                                // the message.
                                                size += textView.getText().length();

                                                // Flagged cells go back as null, so UpdateActivity
                                                // receives the row as it was fetched.
                                                if (textView.isNull())
                                                    fields.add(null);
                                                else
                                                    fields.add(textView.getText().toString());
                                            }

                                            if (size > 65535)
                                            {
                                                Common.toast(getActivity(), getString(R.string.row_size_exceeded_65535) + size + ")");
                                                return false;
                                            }

                                            final Intent intent = new Intent(getContext(), UpdateActivity.class);
                                            // The same row data with type "Update", "Delete" or,
                                            // for clone, "Insert" selects the operation in
                                            // UpdateActivity.
                                            intent.putExtra("type", "Update");
                                            intent.putExtra("database", database);
                                            intent.putExtra("table", getTable());
                                            BigBundle.putStringArrayListExtra("columns", result.columns);
                                            BigBundle.putStringArrayListExtra("types", result.types);
                                            BigBundle.putStringArrayListExtra("rows", fields);
                                            BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<String>(mysql.keyColumns));
                                            startActivity(intent);
                                        }
                                    }
                                    break;

                                case R.id.query_delete_row:
                                    if (selectedColumn != null)
                                    {
                                        if (getTable() == null)
                                        {
                                            Common.toast(getActivity(), getString(R.string.query_was_not_updatable));
                                            return false;
                                        }

                                        final int index = ((View)selectedColumn.getParent()).getId();
                                        final LinearLayout layout = QueryFragment.this.view.findViewById(index);

                                        if (layout != null)
                                        {
                                            ArrayList<String> fields = new ArrayList<String>();
                                            int size = 0;

                                            for (int i = 0; i < layout.getChildCount(); i++)
                                            {
                                                MyTextView textView = (MyTextView) layout.getChildAt(i);
                                                size += textView.getText().length();

                                                if (textView.isNull())
                                                    fields.add(null);
                                                else
                                                    fields.add(textView.getText().toString());
                                            }

                                            if (size > 65535)
                                            {
                                                Common.toast(getActivity(), getString(R.string.row_size_exceeded_65535) + size + ")");
                                                return false;
                                            }

                                            final Intent intent = new Intent(getContext(), UpdateActivity.class);
                                            intent.putExtra("type", "Delete");
                                            intent.putExtra("database", database);
                                            intent.putExtra("table", getTable());
                                            BigBundle.putStringArrayListExtra("columns", result.columns);
                                            BigBundle.putStringArrayListExtra("types", result.types);
                                            BigBundle.putStringArrayListExtra("rows", fields);
                                            BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<String>(mysql.keyColumns));
                                            startActivity(intent);
                                        }
                                    }
                                    break;

                                case R.id.query_clone_row:
                                    if (selectedColumn != null)
                                    {
                                        if (getTable() == null)
                                        {
                                            Common.toast(getActivity(), getString(R.string.query_was_not_updatable));
                                            return false;
                                        }

                                        final int index = ((View)selectedColumn.getParent()).getId();
                                        final LinearLayout layout = QueryFragment.this.view.findViewById(index);

                                        if (layout != null)
                                        {
                                            ArrayList<String> fields = new ArrayList<String>();
                                            int size = 0;

                                            for (int i = 0; i < layout.getChildCount(); i++)
                                            {
                                                MyTextView textView = (MyTextView)layout.getChildAt(i);
                                                size += textView.getText().length();

                                                if (textView.isNull())
                                                    fields.add(null);
                                                else
                                                    fields.add(textView.getText().toString());
                                            }

                                            if (size > 65535)
                                            {
                                                Common.toast(getActivity(), getString(R.string.row_size_exceeded_65535) + size + ")");
                                                return false;
                                            }

                                            final Intent intent = new Intent(getContext(), UpdateActivity.class);
                                            intent.putExtra("type", "Insert");
                                            intent.putExtra("database", database);
                                            intent.putExtra("table", getTable());
                                            BigBundle.putStringArrayListExtra("columns", result.columns);
                                            BigBundle.putStringArrayListExtra("types", result.types);
                                            BigBundle.putStringArrayListExtra("rows", fields);
                                            BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<String>(mysql.keyColumns));
                                            startActivity(intent);
                                        }
                                    }
                                    break;

                                case R.id.query_copy_row:
                                    if (selectedColumn != null)
                                    {
                                        final int index = ((View)selectedColumn.getParent()).getId();
                                        final LinearLayout layout = QueryFragment.this.view.findViewById(index);

                                        if (layout != null)
                                        {
                                            final StringBuffer buffer = new StringBuffer();
                                            int size = 0;

                                            for (int i = 0; i < layout.getChildCount(); i++)
                                            {
                                                // getText dispatches to MyTextView's override, so
                                                // each cell copies in full and null cells appear as
                                                // "NULL". Values are joined with commas without
                                                // quoting.
                                                final TextView textView = (TextView)layout.getChildAt(i);
                                                size += textView.getText().length();

                                                buffer.append(textView.getText().toString());

                                                if (i != layout.getChildCount() - 1)
                                                    buffer.append(",");
                                            }

                                            if (size > 65535)
                                            {
                                                Common.toast(getActivity(), getString(R.string.row_size_exceeded_65535) + size + ")");
                                                return false;
                                            }

                                            try
                                            {
                                                final ClipboardManager clipboard = (ClipboardManager)getActivity().
                                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText(
                                                        "copy_row",
                                                        buffer.toString()));

                                                Common.toast(getActivity(), getString(R.string.copied));
                                            }
                                            catch (Exception e)
                                            {
                                                Common.toast(getActivity(), e.getMessage());
                                            }
                                        }
                                    }
                                    break;

                                case R.id.query_copy_column:
                                    if (selectedColumn != null)
                                    {
                                        // Checks the full value length, which can exceed what the
                                        // cell displays.
                                        if (selectedColumn.getText().length() > 65535)
                                        {
                                            Common.toast(getActivity(),
                                                    getString(R.string.column_size_exceeded_65535) +
                                                            selectedColumn.getText().length() + ")");
                                            return false;
                                        }

                                        try
                                        {
                                            final ClipboardManager clipboard =
                                                    (ClipboardManager)getActivity().
                                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setPrimaryClip(ClipData.newPlainText(
                                                    "copy_column",
                                                    selectedColumn.getText().toString()));

                                            Common.toast(getActivity(), getString(R.string.copied));
                                        }
                                        catch (Exception e)
                                        {
                                            Common.toast(getActivity(),
                                                    e.getMessage());
                                        }
                                    }
                                    break;

                                case R.id.query_view_row:
                                    if (selectedColumn != null)
                                    {
                                        final int index = ((View)selectedColumn.getParent()).getId();
                                        final LinearLayout layout = QueryFragment.this.view.findViewById(index);

                                        if (layout != null)
                                        {
                                            final ArrayList<String> rows = new ArrayList<String>();
                                            int size = 0;

                                            for (int i = 0; i < layout.getChildCount(); i++)
                                            {
                                                final TextView textView = (TextView)layout.getChildAt(i);
                                                size += textView.getText().length();

                                                rows.add(textView.getText().toString());
                                            }

                                            if (size > 65535)
                                            {
                                                Common.toast(getActivity(), getString(R.string.row_size_exceeded_65535) + size + ")");
                                                return false;
                                            }

                                            ArrayList<String> columns = new ArrayList<String>();

                                            // When there is one comment per column, non-empty
                                            // comments are appended in parentheses, so a column
                                            // "id" with comment "key" is shown as "id (key)".
                                            if (result.columns.size() == mysql.comments.size())
                                            {
                                                for (int i = 0; i < result.columns.size(); i++)
                                                {
                                                    if (mysql.comments.get(i).length() > 0)
                                                    {
                                                        columns.add(String.format(
                                                                "%s (%s)",
                                                                result.columns.get(i),
                                                                mysql.comments.get(i)));
                                                    }
                                                    else
                                                        columns.add(result.columns.get(i));
                                                }
                                            }
                                            else
                                                    columns = result.columns;

                                            final Intent intent = new Intent(getContext(), RowActivity.class);
                                            intent.putExtra("title", getString(R.string.row));
                                            BigBundle.putStringArrayListExtra("row_columns", columns);
                                            BigBundle.putStringArrayListExtra("row_rows", rows);
                                            startActivity(intent);
                                        }
                                    }
                                    break;

                                case R.id.query_view_column:
                                    if (selectedColumn != null)
                                    {
                                        // Shows the full value of one cell with its column name,
                                        // annotated with the column comment in the same way as a
                                        // row.
                                        final MyTextView view = (MyTextView)selectedColumn;
                                        final int index = view.getIndex();

                                        if (view.getText().length() > 65535)
                                        {
                                            Common.toast(getActivity(),
                                                    getString(R.string.column_size_exceeded_65535) +
                                                            view.getText().length() + ")");
                                            return false;
                                        }

                                        final ArrayList<String> columns = new ArrayList<String>();
                                        final ArrayList<String> rows = new ArrayList<String>();
                                        rows.add(view.getText().toString());

                                        if (result.columns.size() == mysql.comments.size())
                                        {
                                            if (mysql.comments.get(index).length() > 0)
                                            {
                                                columns.add(String.format("%s (%s)",
                                                        result.columns.get(index),
                                                        mysql.comments.get(index)));
                                            }
                                            else
                                                columns.add(result.columns.get(index));
                                        }
                                        else
                                            columns.add(result.columns.get(index));

                                        final Intent intent = new Intent(getContext(), RowActivity.class);
                                        intent.putExtra("title", getString(R.string.column));
                                        BigBundle.putStringArrayListExtra("row_columns", columns);
                                        BigBundle.putStringArrayListExtra("row_rows", rows);
                                        startActivity(intent);
                                    }
                                    break;
                            }

                            selectedColumn = null;
                            return true;
                        }
                    };

            popupMenu.setOnMenuItemClickListener(listener);
            popupMenu.inflate(R.menu.query_item_menu);

            // Without a base table the rows cannot be edited, so only copy and view remain usable.
            if (getTable() == null)
            {
                popupMenu.getMenu().findItem(R.id.query_insert_row).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.query_update_row).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.query_delete_row).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.query_clone_row).setEnabled(false);
            }

            popupMenu.setGravity(Gravity.RIGHT);
            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
            popupMenu.show();
        }
    };


    /**
     * Routes each picker or activity result by the request code its starter used. Results without
     * data are ignored entirely, even when resultCode is RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null)
        {
            if (requestCode == 999)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final EditText text = view.findViewById(R.id.query);
                    final Uri uri = data.getData();

                    // 999 comes from saveQuery: the editor text is exported with the rows as JSON.
                    new JSONExportTask(uri, text.getText().toString()).execute();
                }
            }
            else if (requestCode == 998)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final EditText text = view.findViewById(R.id.query);
                    String database = data.getStringExtra("database");
                    String query = data.getStringExtra("query");

                    // 998 comes from bookmarks(): the chosen database and query replace the
                    // current ones and run at once.
                    this.database = database;
                    text.setText(query);
                    parent.getSupportActionBar().setTitle(Common.
                            getString(getString(R.string.query) + "@" + database));
                    selectQuery();
                }
            }
            else if (requestCode == 996)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final Uri uri = data.getData();

                    final EditText text = view.findViewById(R.id.query);
                    // 996 comes from loadQuery: the table and static state are cleared before the
                    // import starts, so a failed import leaves an empty table.
                    text.setText("");

                    adapter.clear();
                    results.clear();
                    QueryFragment.result = new ResultSet();

                    QueryFragment.log.query = null;
                    new JSONImportTask(uri).execute();
                }
            }
            else if (requestCode == 994)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final String database = data.getStringExtra("database");
                    final String query = data.getStringExtra("query");

                    // 994 comes from the bookmark button of the format dialog: the bookmarked
                    // query becomes the format text.
                    if (formatText != null)
                        formatText.setText(query);
                }
            }
            else if (requestCode == 993)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final Uri uri = data.getData();
                    // 993 comes from saveCSV.
                    new CSVExportTask(uri).execute();
                }
            }
            else if (requestCode == 992)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final Uri uri = data.getData();

                    final EditText text = view.findViewById(R.id.query);
                    // 992 comes from loadCSV, with the same clearing as the JSON import.
                    text.setText("");

                    adapter.clear();
                    results.clear();
                    QueryFragment.result = new ResultSet();

                    QueryFragment.log.query = null;
                    new CSVImportTask(uri).execute();
                }
            }
            else if (requestCode == 991)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final EditText text = view.findViewById(R.id.query);
                    String database = data.getStringExtra("database");
                    String query = data.getStringExtra("query");

                    // 991 comes from history(), handled like a bookmark: switch database, load the
                    // query and run it.
                    this.database = database;
                    text.setText(query);
                    parent.getSupportActionBar().setTitle(Common.
                            getString(getString(R.string.query) + "@" + database));
                    selectQuery();
                }
            }
            else if (requestCode == 990)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final EditText text = view.findViewById(R.id.query);
                    final Uri uri = data.getData();

                    // 990 comes from saveHTML; 989 below comes from loadHTML.
                    new HTMLExportTask(uri, text.getText().toString()).execute();
                }
            }
            else if (requestCode == 989)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    final Uri uri = data.getData();
                    new HTMLImportTask(uri).execute();
                }
            }
        }
    } // onActivityResult


    /**
     * Asks for an HTML document to create, named query_ plus a local timestamp, with request code
     * 990.
     */
    void saveHTML()
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/html");
            intent.putExtra(
                    Intent.EXTRA_TITLE,
                    "query_" +
                            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(new Date()) +
                            ".html");
            startActivityForResult(intent, 990);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // saveHTML

    /**
     * Picks an HTML document with request code 989; it is opened in another app rather than read
     * into the table.
     */
    void loadHTML()
    {
        try
        {
            // File picker
            // Storage Access Framework
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/html");
            startActivityForResult(intent, 989);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Common.toast(getActivity(), e.getMessage());
        }
    } // loadHTML

    /**
     * Writes the editor text and the whole result as an HTML page, with a one-cell table holding
     * the query and a table of all rows, styled by css.
     */
    public class HTMLExportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;
        String query;
        /**
         * Fixed table layout with word breaking keeps long values inside their column, and
         * pre-wrap keeps line breaks in values visible.
         */
        String css =
                "table {\n" +
                "width:100%;\n" +
                "table-layout:fixed;\n" +
                "overflow-wrap:break-word;\n" +
                "border-collapse:separate;\n" +
                "border:solid black 1px;\n" +
                "border-radius:6px;\n" +
                "-moz-border-radius:6px;\n" +
                "margin:5px;\n" +
                "}\n" +
                "\n" +
                "td, th {\n" +
                "border-left:solid black 1px;\n" +
                "border-top:solid black 1px;\n" +
                "font-size:small;\n" +
                "font-family:sans-serif;\n" +
                "text-overflow:ellipsis;overflow:hidden;white-space:pre-wrap;\n" +
                "}\n" +
                "\n" +
                "th {\n" +
                "border-top:none;\n" +
                "}\n" +
                "\n" +
                "td:first-child, th:first-child {\n" +
                "border-left:none;\n" +
                "}\n" +
                "\n" +
                "html {\n" +
                "-webkit-text-size-adjust:none;-moz-text-size-adjust:none;-ms-text-size-adjust:none;\n" +
                "}\n";


        HTMLExportTask(Uri uri, String query)
        {
            this.uri = uri;
            this.query = query;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                output = getContext().getContentResolver().openOutputStream(uri, "wt");
                StringBuffer contents = new StringBuffer();

                contents.append("<!DOCTYPE html>\n");
                contents.append("<html>\n");
                contents.append("<head>\n");
                contents.append("<meta charset=\"UTF-8\">\n");
                contents.append("<style>\n");
                contents.append(css);
                contents.append("</style>\n");
                contents.append("</head>\n");
                contents.append("<body>\n");
                contents.append("<table>\n");
                contents.append("<th style=\"text-align:left\">");
                // Query text, column names and values are escaped, so "<" in data shows as text
                // instead of being read as markup.
                contents.append(Html.escapeHtml(query));
                contents.append("</th>\n");
                contents.append("</table>\n");

                // result table
                if (result.columns.size() > 0)
                {
                    contents.append("<table>\n");

                    // column
                    for (int i = 0; i < result.columns.size(); i++)
                    {
                        contents.append("<th>");
                        contents.append(Html.escapeHtml(result.columns.get(i)));
                        contents.append("</th>\n");
                    }

                    if (result.rows.size() > 0)
                    {
                        for (int i = 0; i < result.rows.size(); i++)
                        {
                            contents.append("<tr>\n");
                            final ArrayList<String> fields = result.rows.get(i);

                            for (int j = 0; j < fields.size(); j++)
                            {
                                contents.append("<td>");

                                // Null cells are written as NULL, matching the on-screen table.
                                if (fields.get(j) == null)
                                    contents.append("NULL");
                                else
                                    contents.append(Html.escapeHtml(fields.get(j)));

                                contents.append("</td>\n");
                            }

                            contents.append("</tr>\n");

                            if (getActivity() == null)
                                throw new Exception(getString(R.string.activity_is_null));
                        }
                    }

                    contents.append("</table>\n");
                }

                contents.append("</body>\n");
                contents.append("</html>");
                // The whole page is built in memory and written in one call; OutOfMemoryError is
                // caught below for large results.
                IOUtils.write(contents.toString().getBytes(), output);
            }
            catch (Exception | OutOfMemoryError e) // for OutOfMemoryError
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0)
            {
                Common.snackbar(
                        getContext(),
                        String.valueOf(QueryFragment.result.rows.size()) + getString(
                                R.string.rows_exported),
                        view);
            }
            else
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // HTMLExportTask


    // Open an HTML file in an external viewer (text/html)
    public class HTMLImportTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        Uri uri;

        HTMLImportTask(Uri uri)
        {
            this.uri = uri;
        }

        protected void onPreExecute()
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(String... args)
        {
            try
            {
                // Hands the picked document to any app that views text/html, granting it read
                // access to the uri.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "text/html");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            catch (Exception e)
            {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }

            return null;
        } // doInBackground

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            if (pd.isShowing())
                pd.dismiss();

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() != 0)
                Common.toast(getActivity(), buffer.toString());
        } // onPostExecute
    } // HTMLImportTask

    /**
     * A non-null base table is what makes the current result editable: it enables insert, update,
     * delete and clone, and the floating button.
     */
    String getTable()
    {
        return mysql.baseTable;
    }

    /**
     * Opens the insert form for the base table, from the floating button or a cell's popup.
     */
    void add()
    {
        if (getTable() == null)
        {
            Common.toast(getActivity(), getString(R.string.query_was_not_updatable));
            return;
        }

        final Intent intent = new Intent(getContext(), UpdateActivity.class);

        intent.putExtra("type", "Insert");
        intent.putExtra("database", database);
        intent.putExtra("table", getTable());
        BigBundle.putStringArrayListExtra("columns", result.columns);
        BigBundle.putStringArrayListExtra("types", result.types);
        // null rows, in contrast to clone, which sends the row's values with the same "Insert"
        // type.
        BigBundle.putStringArrayListExtra("rows", null);
        BigBundle.putStringArrayListExtra("keycolumns", new ArrayList<String>(mysql.keyColumns));
        startActivity(intent);
    }
} // QueryFragment
