package ru.beldavo.rtuprototype.model;

import java.util.List;

/**
 * A contacts group of the Android contacts provider as the sync sees it: the row id, its title,
 * the server guid kept in Groups.SYNC1 and the account it belongs to.
 */
public class RtuClientGroup {
    public String rawId;
    public String title;
    public String guid;
    public String accountType;

    /**
     * Returns the group whose row id equals rowId, or null when the list has none.
     */
    public static RtuClientGroup findGroupByRowId(List<RtuClientGroup> groups, String rowId) {
        for (RtuClientGroup group : groups) {
            if (group.rawId != null && group.rawId.equals(rowId)) {
                return group;
            }
        }
        return null;
    }
}
