/*
 * Puts a prompt row in front of another spinner adapter. Position 0 is the prompt, and position n
 * shows wrapped item n-1; getView, getItem, getItemId and the drop-down all follow this rule. Data
 * set observers are registered on the wrapped adapter, so its change notifications refresh the
 * spinner.
 */
package com.daltarix.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

// Wraps a SpinnerAdapter and shows a prompt row at position 0
public class PromptSpinnerAdapter implements ListAdapter, SpinnerAdapter {
   protected static final int TYPE_PROMPT = 1;
   protected SpinnerAdapter wrappedAdapter;
   protected Context context;
   protected int promptLayoutId;
   protected int dropDownLayoutId;
   protected LayoutInflater inflater;

   public PromptSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptLayoutId, Context ctx) {
      // Passing -1 as the drop-down layout makes the prompt's drop-down row an empty View.
      this(wrappedAdapter, promptLayoutId, -1, ctx);
   }

   public PromptSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptLayoutId, int dropDownLayoutId, Context ctx) {
      this.wrappedAdapter = wrappedAdapter;
      this.context = ctx;
      this.promptLayoutId = promptLayoutId;
      this.dropDownLayoutId = dropDownLayoutId;
      this.inflater = LayoutInflater.from(ctx);
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      // Null is passed instead of convertView because only one view type is reported; otherwise a
      // recycled prompt view could be handed to the wrapped adapter.
      return position == 0?this.getPromptView(parent):this.wrappedAdapter.getView(position - 1, null, parent);
   }

   protected View getPromptView(ViewGroup parent) {
      return this.inflater.inflate(this.promptLayoutId, parent, false);
   }

   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return position == 0?(this.dropDownLayoutId == -1?new View(this.context):this.getDropDownPromptView(parent)):this.wrappedAdapter.getDropDownView(position - 1, null, parent);
   }

   protected View getDropDownPromptView(ViewGroup parent) {
      return this.inflater.inflate(this.dropDownLayoutId, parent, false);
   }

   public boolean areAllItemsEnabled() {
      return false;
   }

   public boolean isEnabled(int position) {
      // The prompt row cannot be picked in the drop-down list.
      return position != 0;
   }

   public int getItemViewType(int position) {
      return 0;
   }

   public int getViewTypeCount() {
      return 1;
   }

   public int getCount() {
      int count = this.wrappedAdapter.getCount();
      // An empty wrapped adapter hides the prompt too: 0 items give 0, while 3 items give 4.
      return count == 0?0:count + 1;
   }

   public Object getItem(int position) {
      return position == 0?null:this.wrappedAdapter.getItem(position - 1);
   }

   public long getItemId(int position) {
      // Position 0 gets id -1.
      return position >= 1?this.wrappedAdapter.getItemId(position - 1):position - 1;
   }

   public boolean hasStableIds() {
      return this.wrappedAdapter.hasStableIds();
   }

   /**
    * Follows the wrapped adapter, which matches getCount returning 0 when it has no items.
    */
   public boolean isEmpty() {
      return this.wrappedAdapter.isEmpty();
   }

   public void registerDataSetObserver(DataSetObserver observer) {
      this.wrappedAdapter.registerDataSetObserver(observer);
   }

   public void unregisterDataSetObserver(DataSetObserver observer) {
      this.wrappedAdapter.unregisterDataSetObserver(observer);
   }
}
