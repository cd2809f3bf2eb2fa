// Stand-in for the SuperMap iClient map SDK (not served): the itemized overlay that items are added to one by one.
package com.supermap.android.maps;

import android.graphics.drawable.Drawable;

public class DefaultItemizedOverlay extends ItemizedOverlay {

	public DefaultItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}
}
