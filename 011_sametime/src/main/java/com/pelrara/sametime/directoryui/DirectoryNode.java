/*
 * Tree node for one directory list row, tagged with a short type: user, group, next page or
 * previous page.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.guiutils.tree.ModelNode;

import java.awt.Image;
import java.util.Vector;

class DirectoryNode extends ModelNode {

    public static final short
        ENTRY_TYPE_USER = 0,
        ENTRY_TYPE_GROUP = 1,
        TYPE_NEXT = 2,
        TYPE_PREV = 3;

    public
        STObject getSTObject() {
        return sametimeObject;
    }

    public
        short getType() {
        return type;
    }

    public DirectoryNode(Object o, String sText, Image img, Vector left, Vector right, short type) {
        super(o, sText, img, left, right);
        this.type = type;
        // Payloads that are not STObjects, such as the empty string used for paging rows, leave
        // sametimeObject null.
        if (o instanceof STObject){
            sametimeObject= (STObject)o;
        }
    }

    private short type;
    private STObject sametimeObject;
}
