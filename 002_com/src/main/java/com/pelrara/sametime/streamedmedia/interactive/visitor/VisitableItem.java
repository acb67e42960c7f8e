package com.pelrara.sametime.streamedmedia.interactive.visitor;

import com.pelrara.sametime.util.TypedValue;

public class VisitableItem extends TypedValue
{
    /**
     * Items of this type take no visit call; accept ignores them, as it does any type not listed
     * here.
     */
    static public final int TYPE_ONE = 1;
    static public final int TYPE_TWO = 2;
    static public final int TYPE_THREE = 3;

    /**
     * accept the ItemVisitor by testing the type and calling the matching
     * visit method (visitOne, visitTwo) on the ItemVisitor
     */
    public void accept(ItemVisitor iv)
    {
        if (iv != null)
        {
            switch (getType())
            {
                // A null visitor is ignored, so accept never throws for a missing visitor.
                case TYPE_ONE:
                    iv.visitOne(this);
                    break;
                case TYPE_TWO:
                    iv.visitTwo(this);
                    break;
                case TYPE_THREE:
                    break;
                default:
            }
        }
    }

    public VisitableItem(int type, Object data)
    {
        super(type, data);
    }
}
