package com.pelrara.sametime.announcementui;

import com.pelrara.sametime.guiutils.tree.ModelNode;

import java.awt.Image;

/**
 * A recipient row in the announcement dialog: a user (type 0) or a group (type 1).
 */
class AnnouncementNode extends ModelNode {

    private short type;

    /**
     * The constructor does not check type; pass 0 for a user or 1 for a group.
     */
    AnnouncementNode(Object recipient, String text, Image image, short type) {
        super(recipient, text, image);
        this.type = type;
    }
}
