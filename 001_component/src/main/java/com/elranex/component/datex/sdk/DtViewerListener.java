package com.elranex.component.datex.sdk;

import java.awt.Component;

/**
 * Hears what the user does in a {@link DtViewer}.
 */
public interface DtViewerListener {

    void showMenuRequest(Component comp, int x, int y, Object object);

    void clickedChildRegion(Object region);

    void clickedBackground(Object object);

    void clickedCurrentTool(Object object);

    void viewerTypein(DtViewer viewer, char key);

    /** The user swiped (selected) a new region. */
    void swipedNewRegion(DtViewer viewer, RegionRange region);

    void childRegionSelected();
}
