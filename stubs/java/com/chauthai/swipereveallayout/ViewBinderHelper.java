// Stand-in for SwipeRevealLayout's ViewBinderHelper (com.chauthai.swipereveallayout, jcenter only):
// remembers, by item id, which rows are open across view recycling, and can
// keep at most one row open.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Set<String> openIds = new HashSet<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /** The layout now shows the item with this id; it takes that item's open state. */
    public void bind(SwipeRevealLayout layout, String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.binder = this;
        layout.binderId = id;
        layout.setOpened(openIds.contains(id));
    }

    void onStateChanged(SwipeRevealLayout layout, String id, boolean opened) {
        if (!opened) {
            openIds.remove(id);
            return;
        }
        openIds.add(id);
        if (openOnlyOne) {
            for (Map.Entry<String, SwipeRevealLayout> e : new HashMap<>(layouts).entrySet()) {
                if (!e.getKey().equals(id) && openIds.remove(e.getKey())) {
                    e.getValue().close(true);
                }
            }
            openIds.retainAll(java.util.Collections.singleton(id));
        }
    }
}
