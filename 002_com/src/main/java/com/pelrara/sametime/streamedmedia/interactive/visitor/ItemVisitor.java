package com.pelrara.sametime.streamedmedia.interactive.visitor;

/**
 * ItemVisitor is the base interface for all Item visitors.  For each
 * handled item type there is one visit method within ItemVisitor
 */
public interface ItemVisitor
{
    /**
     * visitOne and visitTwo are the visit methods
     */
    void visitTwo(VisitableItem itemTwo);
    /**
     * VisitableItem.accept calls one of these two methods, matching the item type; TYPE_THREE
     * items reach neither.
     */
    void visitOne(VisitableItem itemOne);
}
