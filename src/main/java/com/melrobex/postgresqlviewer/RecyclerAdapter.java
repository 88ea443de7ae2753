/*
 * Backs a RecyclerView list of named database objects, each a row with a name and an optional oid,
 * and turns taps on them into calls on the owning fragment. addItem appends rows to copy, and they
 * reach the screen only after filter rebuilds rows from copy and notifies the view.
 * onBindViewHolder then hands each row to an ItemViewHolder, whose click listener, chosen once by
 * the adapter's FragmentType, either opens a popup menu or runs a default action. The nested
 * TouchHelper lets a long press drag rows up or down, reordering both lists through swap, but only
 * while no filter is active.
 */
package com.melrobex.postgresqlviewer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
    /**
     * Text color applied to every row's label when its view is inflated in onCreateViewHolder.
     */
    private final int color;
    // rows holds what is shown, copy holds the full unfiltered list
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * Both lists hold the same row instances, so filtering never duplicates rows; copy keeps
     * insertion order plus any drag reordering, and getList exposes it.
     */
    private final ArrayList<Object> copy = new ArrayList<>();
    /**
     * Cast to DatabaseFragment for the DATABASE type and to TableFragment for the other types that
     * call back, so the fragment passed in must match the type or a click throws
     * ClassCastException.
     */
    private Fragment fragment;
    private FragmentType fragmentType;
    /**
     * Set by filter: true while a non-empty search is applied, false after an empty one;
     * TouchHelper reads it to switch dragging off.
     */
    boolean filtered = false;
    ItemTouchHelper touchHelper;

    /**
     * Row record: name is the text shown and passed to fragment calls; oid is passed to view
     * column, function and procedure calls, and for views a non-null oid selects the
     * materialized-view menu.
     */
    static class Object {
        String name;
        String oid;
    }

    /**
     * Holds one inflated item view; its listener is built once per holder but reads row at click
     * time, so after recycling it acts on whatever row onBind last assigned.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView textView = null;
        private ImageView button = null;
        private ImageView drag = null;
        Object row;

        ItemViewHolder holder;

        ItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            textView = itemView.findViewById(R.id.textView);

            button = this.itemView.findViewById(R.id.imageView);
            drag = this.itemView.findViewById(R.id.drag);

            // The branch depends on the adapter-wide fragmentType, so every holder of one adapter
            // behaves the same; in each branch one listener serves both the row and the icon.
            if (fragmentType == FragmentType.DATABASE) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the menu when Common.touchListener is 0 or the icon itself was
                        // tapped; otherwise a tap on the row runs the default action, here query
                        // on the displayed name.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    // Returns false without acting when the fragment has no
                                    // context, that is, when it is no longer attached to its host.
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    int id = menuItem.getItemId();

                                    // Database actions read the label text, which onBind set to
                                    // row.name.
                                    if (id == R.id.database_query) {
                                        ((DatabaseFragment) fragment).query(textView.getText().toString());
                                    } else if (id == R.id.database_schemas) {
                                        ((DatabaseFragment) fragment).schemas(textView.getText().toString());
                                    }

                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.database_item_menu);
                            // Gravity.RIGHT aligns the popup with the right edge of the icon
                            // anchor, and the divider call draws separators between menu groups.
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((DatabaseFragment) fragment).query(textView.getText().toString());
                        }
                    }
                };

                // Registered on both views so view.getId() can tell an icon tap from a row tap.
                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.SCHEMA) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same rule as the database branch; the default row tap lists the schema's
                        // tables.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    // Each item passes the schema name shown in the label to the
                                    // matching TableFragment listing.
                                    switch (menuItem.getItemId()) {
                                        case R.id.schema_functions:
                                            ((TableFragment) fragment).functions(textView.getText().toString());
                                            break;
                                        case R.id.schema_procedures:
                                            ((TableFragment) fragment).procedures(textView.getText().toString());
                                            break;
                                        case R.id.schema_tables:
                                            ((TableFragment) fragment).tables(textView.getText().toString());
                                            break;
                                        case R.id.schema_views:
                                            ((TableFragment) fragment).views(textView.getText().toString());
                                            break;
                                    }

                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.schema_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((TableFragment) fragment).tables(textView.getText().toString());
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.TABLE) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same rule again; the default row tap opens the table's rows.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    switch (menuItem.getItemId()) {
                                        case R.id.table_columns:
                                            ((TableFragment) fragment).tableColumns(row.name, null);
                                            break;
                                        case R.id.table_constraints:
                                            ((TableFragment) fragment).tableConstraints(row.name);
                                            break;
                                        case R.id.table_indexes:
                                            ((TableFragment) fragment).tableIndexes(row.name);
                                            break;
                                        case R.id.table_rows:
                                            ((TableFragment) fragment).tableRows(row.name);
                                            break;
                                        case R.id.table_script:
                                            ((TableFragment) fragment).tableScript(row.name);
                                            break;
                                        case R.id.table_triggers:
                                            ((TableFragment) fragment).tableTriggers(row.name);
                                            break;
                                    }

                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.table_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((TableFragment) fragment).tableRows(row.name);
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.EVENT) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Event and trigger rows ignore Common.touchListener: any tap on the row
                        // or icon opens the menu, and a menu choice only checks the context and
                        // reports the click as handled.
                        PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (fragment.getContext() == null) {
                                    return false;
                                }
                                return true;
                            }
                        });
                        popupMenu.inflate(R.menu.event_item_menu);
                        popupMenu.setGravity(Gravity.RIGHT);
                        MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                        popupMenu.show();
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.TRIGGER) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Identical to the event branch apart from the trigger menu resource.
                        PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (fragment.getContext() == null) {
                                    return false;
                                }
                                return true;
                            }
                        });
                        popupMenu.inflate(R.menu.trigger_item_menu);
                        popupMenu.setGravity(Gravity.RIGHT);
                        MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                        popupMenu.show();
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.VIEW) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same rule; the default row tap opens the view's rows.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    switch (menuItem.getItemId()) {
                                        case R.id.view_columns:
                                            ((TableFragment) fragment).tableColumns(row.name, row.oid);
                                            break;
                                        case R.id.view_indexes:
                                            ((TableFragment) fragment).tableIndexes(row.name);
                                            break;
                                        case R.id.view_rows:
                                            ((TableFragment) fragment).tableRows(row.name);
                                            break;
                                        case R.id.view_script:
                                            ((TableFragment) fragment).viewScript(row.name);
                                            break;
                                    }

                                    return true;
                                }
                            });

                            // A null oid selects the plain view menu and a non-null oid the
                            // materialized view menu; the switch above handles the items of both.
                            if (row.oid == null) {
                                popupMenu.inflate(R.menu.view_item_menu);
                            } else {
                                popupMenu.inflate(R.menu.materialized_view_item_menu);
                            }

                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((TableFragment) fragment).tableRows(row.name);
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.FUNCTION) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The default tap and the menu item both open the function's script,
                        // identified by name and oid together.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    int id = menuItem.getItemId();

                                    // The function menu reuses the procedure menu resource and its
                                    // procedure_script item id, but routes to functionScript.
                                    if (id == R.id.procedure_script) {
                                        ((TableFragment) fragment).functionScript(row.name, row.oid);
                                    }

                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.procedure_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((TableFragment) fragment).functionScript(row.name, row.oid);
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            } else if (fragmentType == FragmentType.PROCEDURE) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same pattern as functions, routed to procedureScript for both the
                        // default tap and the menu item.
                        if (Common.touchListener == 0 || view.getId() == R.id.imageView) {
                            PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (fragment.getContext() == null) {
                                        return false;
                                    }

                                    int id = menuItem.getItemId();

                                    if (id == R.id.procedure_script) {
                                        ((TableFragment) fragment).procedureScript(row.name, row.oid);
                                    }

                                    return true;
                                }
                            });
                            popupMenu.inflate(R.menu.procedure_item_menu);
                            popupMenu.setGravity(Gravity.RIGHT);
                            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                            popupMenu.show();
                        } else {
                            ((TableFragment) fragment).procedureScript(row.name, row.oid);
                        }
                    }
                };

                itemView.setOnClickListener(listener);
                button.setOnClickListener(listener);
            }
        }

        /**
         * Stores the row so the listeners built in the constructor act on the current item, then
         * shows its name.
         */
        void onBind(ItemViewHolder holder, Object row) {
            this.holder = holder;
            this.row = row;

            textView.setText(row.name);
        }
    }

    RecyclerAdapter(Fragment fragment, FragmentType fragmentType, int color) {
        this.fragment = fragment;
        this.fragmentType = fragmentType;
        this.color = color;
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches item views itself, and
        // applies the adapter color before the holder wires its listeners.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        textView.setTextColor(color);
        return new ItemViewHolder(view);
    }

    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Positions index rows, the visible list, not copy.
        holder.onBind(holder, rows.get(position));
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Rebuilds rows from copy: an empty search restores everything, otherwise only rows whose name
     * contains the search, ignoring case, are kept, in copy order. For names orders, Users, audit
     * and search "ER", rows becomes orders, Users. search must not be null, since isEmpty is
     * called on it, and a row with a null name never matches.
     */
    public void filter(String search) {
        if (search.isEmpty()) {
            rows.clear();
            rows.addAll(copy);
            filtered = false;
        } else {
            rows.clear();
            for (int pos = 0; pos < copy.size(); pos++) {
                Object row = copy.get(pos);

                if (StringUtils.containsIgnoreCase(row.name, search)) {
                    rows.add(row);
                }
            }
            filtered = true;
        }

        // Full refresh, since any number of rows may have changed.
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return rows.size();
    }

    /**
     * Appends only to copy, so the row stays off screen until filter is called, for example
     * filter("") after loading; duplicate names are kept as separate rows.
     */
    void addItem(String name, String oid) {
        Object row = new Object();
        row.name = name;
        row.oid = oid;
        copy.add(row);
    }

    /**
     * Empties copy only; rows and the screen keep the old items until the next filter call.
     */
    void clear() {
        copy.clear();
    }

    /**
     * Moves the item at from to to by adjacent swaps, shifting the items in between by one: from 1
     * to 3 on a,b,c,d gives a,c,d,b, and from 3 to 1 gives a,d,b,c. The same indices are applied
     * to copy and rows, which line up only while unfiltered, and getMovementFlags allows dragging
     * only then.
     */
    void swap(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(copy, i, i + 1);
                Collections.swap(rows, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(copy, i, i - 1);
                Collections.swap(rows, i, i - 1);
            }
        }
    }

    ArrayList<Object> getList() {
        // Returns the live copy list itself in its current dragged order, not a snapshot.
        return copy;
    }

    /**
     * Drag-to-reorder callback for ItemTouchHelper; swipe directions are always 0, so onSwiped is
     * never reached through a swipe.
     */
    public static class TouchHelper extends ItemTouchHelper.SimpleCallback {
        private final RecyclerAdapter adapter;
        Context context;

        public TouchHelper(RecyclerAdapter adapter, Context context) {
            // getMovementFlags below is overridden and recomputes the drag directions on each
            // call, so these constructor directions do not decide dragging.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Called for each position the dragged row crosses: swap updates both lists before
            // notifyItemMoved animates the change, and returning true accepts the move.
            adapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Swipe flags stay 0; up and down drag flags are added only when the list is
            // unfiltered.
            int dragFlags = 0;

            // dragging is only allowed on the unfiltered list
            if (!adapter.filtered) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }

            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press on any row starts the drag, whenever getMovementFlags allows it.
            return true;
        }
    }
}
