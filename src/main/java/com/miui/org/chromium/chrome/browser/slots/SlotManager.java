/*
 * Main-thread singleton that gives each ChromeActivity one of three fixed slot indices and keeps
 * the holder built for it. slots is a list of fixed size in which null marks a free index, and
 * slotsByActivity maps each activity to its holder. createSlot fills both structures, and the
 * DESTROYED event, received through registration with AppContextHolder, clears both. Holders come
 * from the factory, which by default builds a TabModelSelector for the index.
 */
package com.miui.org.chromium.chrome.browser.slots;

import android.app.Activity;

import com.miui.org.chromium.chrome.browser.ChromeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.base.app.activity.data.model.SlotConfig;
import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common.util.ThreadUtils;

public class SlotManager implements AppContextHolder.LifecycleListener {
   private static SlotManager instance;
   private SlotFactory factory;
   private Map<Activity, SlotHolder> slotsByActivity;
   private List<SlotHolder> slots;

   private SlotManager() {
      this.slots = new ArrayList();
      this.slotsByActivity = new HashMap();
      this.factory = new SlotManager.DefaultSlotFactory();
      AppContextHolder.register(this);

      // Filling the list with three nulls fixes its size at three. Later code only sets entries
      // and never adds or removes them, so indices stay stable.
      for(int i = 0; i < 3; ++i) {
         this.slots.add(null);
      }

   }

   public static SlotManager getInstance() {
      // The lazy singleton has no locking. ThreadUtils.assertMainThread() runs before the instance is read or
      // created.
      ThreadUtils.assertMainThread();
      if (instance == null) {
         instance = new SlotManager();
      }

      return instance;
   }

   public int findSlotIndex(Activity activity) {
      if (activity == null) {
         return -1;
      } else {
         SlotHolder slot = this.slotsByActivity.get(activity);
         if (slot == null) {
            return -1;
         } else {
            int index = this.slots.indexOf(slot);
            // Returns -1 when the mapped holder is no longer in the list.
            return index != -1 ? index : -1;
         }
      }
   }

   public boolean isEnabled() {
      return true;
   }

   @Override
   public void onStateChanged(Activity activity, int event) {
      // DESTROYED frees the slot. The map entry is removed and its index is set back to null, so a
      // later createSlot can reuse that index.
      if (event == AppContextHolder.DESTROYED && this.slotsByActivity.containsKey(activity)) {
         int index = this.slots.indexOf(this.slotsByActivity.remove(activity));
         if (index >= 0) {
            this.slots.set(index, null);
         }
      }

   }

   public SlotHolder createSlot(ChromeActivity activity, SlotConfig slotConfig, int windowId) {
      // A repeat call for the same activity returns its existing holder and ignores the new config
      // and windowId.
      if (this.slotsByActivity.get(activity) != null) {
         return this.slotsByActivity.get(activity);
      } else {
         int tempIndex = windowId;
         // An out-of-range windowId, such as -1 or 3, falls back to index 0.
         if (tempIndex < 0 || tempIndex >= this.slots.size()) {
            tempIndex = 0;
         }

         // A taken slot falls back to the first free one.
         if (this.slots.get(tempIndex) != null) {
            for(int i = 0; i < this.slots.size(); ++i) {
               if (this.slots.get(i) == null) {
                  tempIndex = i;
                  break;
               }
            }
         }

         // Returns null when all three slots are taken. For example, if windowId 1 is taken and
         // index 0 is free, the holder gets index 0 instead.
         if (this.slots.get(tempIndex) != null) {
            return null;
         } else {
            SlotHolder holder = this.factory.create(activity, slotConfig, tempIndex);
            this.slots.set(tempIndex, holder);
            this.slotsByActivity.put(activity, holder);
            return holder;
         }
      }
   }

   public interface SlotFactory {
      SlotHolder create(ChromeActivity activity, SlotConfig slotConfig, int index);
   }

   private static class DefaultSlotFactory implements SlotFactory {
      private DefaultSlotFactory() {
      }

      @Override
      public SlotHolder create(ChromeActivity activity, SlotConfig slotConfig, int index) {
         return new TabModelSelector(activity, index, slotConfig);
      }
   }
}
