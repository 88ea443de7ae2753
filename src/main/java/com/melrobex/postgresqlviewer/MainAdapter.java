/*
 * Backs a RecyclerView of saved connection entries using two lists: copy is the master list, and
 * each entry's index field holds its position in it, while rows is what is displayed, either all
 * of copy or the entries matching a filter. addItem, removeItem, clear and setList change only
 * copy, so filter must be called afterwards to rebuild rows and refresh the view. Clicking a row
 * or its image either opens a popup menu or connects directly. Either way the fragment receives
 * the entry's index into copy, not the displayed position, so actions still hit the right entry
 * while filtered.
 */
package com.melrobex.postgresqlviewer;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ItemViewHolder> {
    /**
     * Displayed entries; only filter rebuilds this list and only swap reorders it.
     */
    private final ArrayList<MainFragment.Url> rows = new ArrayList<>();
    /**
     * Not final because setList replaces it with a caller's list.
     */
    private ArrayList<MainFragment.Url> copy = new ArrayList<>();
    /**
     * True only after a non-empty filter; MainTouchHelper reads it to turn dragging off.
     */
    boolean filtered = false;
    Fragment fragment;
    int color;
    ItemTouchHelper touchHelper;

    MainAdapter(Fragment fragment0, int color0){
        fragment = fragment0;
        color = color0;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
        TextView textView3 = view.findViewById(R.id.textView3);
        // The color is applied once per created view rather than per bind, since it is the same
        // for every row.
        textView3.setTextColor(color);
        return new ItemViewHolder(view);
    }

    public void setTouchHelper(ItemTouchHelper touchHelper0){
        touchHelper = touchHelper0;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.onBind(holder, rows.get(position));
    }

    public void filter(String filter){
        // An empty filter restores every entry in copy order.
        if(filter.isEmpty()) {
            rows.clear();
            rows.addAll(copy);
            filtered = false;
        }else{
            MainFragment.Url url;
            rows.clear();
            for(int i = 0; i < copy.size(); ++i) {
                url = copy.get(i);
                // These strings are built exactly as onBind shows them, so the filter matches what
                // the user sees; e.g. filter "5432" matches host "db" with port 5432, and "ssh"
                // matches any SSH entry.
                String urlName = url.host+":"+url.port;
                String urlName2;
                if(url.ssh==1)urlName2 = url.database+"/"+url.user+"/SSH";
                else urlName2 = url.database+"/"+url.user;
                // containsIgnoreCase does a case-insensitive substring test and returns false for
                // a null string, so an entry without an alias can still match on its other fields.
                if(StringUtils.containsIgnoreCase(urlName, filter) ||
                   StringUtils.containsIgnoreCase(urlName2, filter) ||
                   StringUtils.containsIgnoreCase(url.alias, filter)){
                    rows.add(url);
                }
            }
            filtered = true;
        }
        // A full refresh is used because any number of rows may have appeared or disappeared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    void addItem(MainFragment.Url url){
        // The new entry's index is its future position; with 3 entries it gets 3.
        url.index = copy.size();
        copy.add(url);
    }

    void removeItem(int i){
        copy.remove(i);
        int size = copy.size();
        // Every later entry shifts down one, so all indexes are renumbered; removing position 1 of
        // three leaves indexes 0 and 1.
        for(i = 0; i < size; ++i)copy.get(i).index = i;
    }

    void clear(){
        // rows keeps its entries until filter is next called.
        copy.clear();
    }

    /**
     * Moves the entry at i to j by adjacent swaps, shifting the entries between, which is what
     * notifyItemMoved expects. For example, i=0, j=2 turns [A,B,C] into [B,C,A]. The same moves
     * are applied to rows, which assumes rows and copy have the same order, as when not filtered.
     * Every index is then renumbered, since all entries between i and j move too.
     */
    void swap(int i, int j){
        if(i < j) {
            while(i < j) {
                Collections.swap(copy, i, i + 1);
                Collections.swap(rows, i, i + 1);
                i++;
            }
        }else{
            while(i > j) {
                Collections.swap(copy, i, i - 1);
                Collections.swap(rows, i, i - 1);
                i--;
            }
        }
        for(i = 0; i < copy.size(); ++i)copy.get(i).index = i;
    }

    MainFragment.Url getItem(int i){
        return copy.get(i);
    }

    ArrayList<MainFragment.Url> getList(){
        // Returns the live master list, so changes made by the caller act directly on the
        // adapter's data.
        return copy;
    }

    void setList(ArrayList<MainFragment.Url> list){
        // The list is taken as is, without renumbering indexes or rebuilding rows.
        copy = list;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private View itemView = null;
        private TextView textView = null, textView2 = null, textView3 = null;
        private ImageView button = null;
        private ImageView drag = null;
        ItemViewHolder holder = null;
        /**
         * Entry last bound to this holder; the listeners read it at click time, so a recycled view
         * acts on its current entry.
         */
        MainFragment.Url url = null;

        ItemViewHolder(View itemView0) {
            super(itemView0);
            itemView = itemView0;
            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            textView3 = itemView.findViewById(R.id.textView3);
            button = itemView.findViewById(R.id.imageView);
            drag = itemView.findViewById(R.id.drag);
            View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // When Common.touchListener is 0 every click opens the menu; otherwise only
                    // the image opens it and a click elsewhere on the row connects at once.
                    if(Common.touchListener==0 || v.getId()==R.id.imageView){
                        PopupMenu popupMenu = new PopupMenu(button.getContext(), button);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // If the fragment is no longer attached, the item is not handled
                                // and nothing runs.
                                if(fragment.getContext()==null)return false;
                                switch(menuItem.getItemId()) {
                                    case R.id.main_connect:
                                        ((MainFragment) fragment).connect(url.index);
                                        break;
                                    case R.id.main_clone:
                                        ((MainFragment)fragment).clone(url.index);
                                        break;
                                    case R.id.main_edit:
                                        ((MainFragment)fragment).edit(url.index);
                                        break;
                                    case R.id.main_delete:
                                        ((MainFragment)fragment).drop(url.index);
                                        break;
                                }
                                return true;
                            }
                        });
                        popupMenu.inflate(R.menu.main_item_menu);
                        // Aligns the popup to the right edge of the image it is anchored to.
                        popupMenu.setGravity(Gravity.RIGHT);
                        // Shows dividers between the menu's item groups.
                        MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
                        popupMenu.show();
                        return;
                    }
                    ((MainFragment)fragment).connect(url.index);
                }
            };
            itemView.setOnClickListener(listener);
            button.setOnClickListener(listener);
        }

        @SuppressLint("SetTextI18n")
        void onBind(ItemViewHolder holder, MainFragment.Url url0) {
            this.holder = holder;
            this.url = url0;
            textView2.setText(url.host+":"+url.port);
            // The "/SSH" suffix is shown only when ssh is exactly 1.
            if(url.ssh==1)textView.setText(url.database+"/"+url.user+"/SSH");
            else textView.setText(url.database+"/"+url.user);
            textView3.setText(url.alias);
        }
    }
}
