/*
 * Comparator that orders rules by computeRank, ascending.
 */
package com.melnovik.util;

import com.melnovik.model.TriggerRule;

import java.util.Comparator;

/**
 * Orders rules by the user's priority, lowest first: the fallback rule (type 11, rank 0) comes
 * first and the highest priority last. Callers reverse the sorted list, so its head is the rule
 * that wins.
 */
public class OrderComparator implements Comparator<TriggerRule> {

    @Override
    public int compare(TriggerRule lhs, TriggerRule rhs) {
        int l = lhs.computeRank();
        int r = rhs.computeRank();
        // A three-way comparison is used instead of l - r, which could overflow for ranks far
        // apart.
        return l < r ? -1 : (l == r ? 0 : 1);
    }
}
