package com.veldetia.smpl.b;

/**
 * Template data structure to represent a header view.
 */
public final class HeaderItem extends ListItem {

    /* Template properties. */
    final String title;

    /**
     * HeaderItem constructor.
     *
     * @param title Title to display.
     */
    HeaderItem(String title) {
        // Title comes from a string resource in the adapter and is bound unchanged to the header
        // view.
        this.title = title;
    }

}
