package com.pelrara.sametime.util.visitor;

/**
 * A boolean change sent by a ModeratorCheck. Type 1 is a permission: its key (1, 2 or 19) and
 * value. Type 2 is the place's enabled flag. accept hands type 1 to visitSecondary and type 2 to
 * visitPrimary. The sending ModeratorCheck is given as source but not kept.
 */
public class ToggleItem {
    private final int type;
    private final int level;
    private final boolean flag;

    public ToggleItem(int type, int level, boolean flag, Object source) {
        this.type = type;
        this.level = level;
        this.flag = flag;
    }

    /**
     * Level 0, for items with no key such as the enabled flag.
     */
    public ToggleItem(int type, boolean flag, Object source) {
        this(type, 0, flag, source);
    }

    /**
     * Any other type is ignored and no visit is made.
     */
    public void accept(ActivityListenerHandler handler) {
        if (1 == type) {
            handler.visitSecondary(this);
        } else if (2 == type) {
            handler.visitPrimary(this);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * isActive and isFlagged both give the same flag.
     */
    public boolean isActive() {
        return flag;
    }

    public boolean isFlagged() {
        return flag;
    }
}
