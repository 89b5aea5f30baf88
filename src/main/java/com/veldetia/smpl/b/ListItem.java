package com.veldetia.smpl.b;

/**
 * Common data structure for display items. This will be specialized in case of a packet or a poke.
 */
public abstract class ListItem {

    /**
     * Items without their own id, such as the header, keep this unset value, which getIdAt also
     * returns for out-of-range positions.
     */
    public String getId() {
        return "com.veldetia.smpl.data.Item.UNSET";
    }

}
