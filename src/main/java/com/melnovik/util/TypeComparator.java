/*
 * Comparator that orders rules by type alone, with type 11 forced to the bottom.
 */
package com.melnovik.util;

import com.melnovik.model.TriggerRule;

import java.util.Comparator;

/**
 * Orders rules by trigger type, lowest first: the fallback rule (type 11) ranks below every
 * other type, the rest rank by type number, so a combined trigger (13) ranks highest. Callers
 * reverse the sorted list, so its head is the rule that wins. Rules of one type compare equal and
 * keep their order (the sorts are stable).
 */
public class TypeComparator implements Comparator<TriggerRule> {

    @Override
    public int compare(TriggerRule lhs, TriggerRule rhs) {
        int l = rank(lhs.type);
        int r = rank(rhs.type);
        // A three-way comparison is used rather than l - r, because with type 11 at
        // Integer.MIN_VALUE, 5 - Integer.MIN_VALUE overflows to a negative number.
        return l < r ? -1 : (l == r ? 0 : 1);
    }

    private static int rank(int type) {
        return type == 11 ? Integer.MIN_VALUE : type;
    }
}
