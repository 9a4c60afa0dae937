/*
 * Checks OrderComparator and TypeComparator through shownOrder, which copies the rules, sorts,
 * reverses and reads back the ids, so each assertion is on the displayed order.
 */
package com.melnovik.util;

import com.melnovik.model.TriggerRule;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The widget sorts the active rules and reverses them: the head of the reversed list is shown.
 */
public class ComparatorsTest {

    private static TriggerRule rule(long id, int type, int priority) {
        TriggerRule rule = new TriggerRule(id, type, new String[0]);
        rule.priority = priority;
        return rule;
    }

    /**
     * Collections.sort is stable, so rules the comparator ties keep their input order and come out
     * flipped after the reverse.
     */
    private static List<Long> shownOrder(List<TriggerRule> rules, java.util.Comparator<TriggerRule> comparator) {
        ArrayList<TriggerRule> sorted = new ArrayList<>(rules);
        Collections.sort(sorted, comparator);
        Collections.reverse(sorted);
        ArrayList<Long> ids = new ArrayList<>();
        for (TriggerRule r : sorted) {
            ids.add(r.id);
        }
        return ids;
    }

    @Test
    public void customOrderShowsHighestPriorityFirstAndFallbackLast() {
        // new rules carry priority -1, which ranks as the lowest level 0
        List<TriggerRule> rules = Arrays.asList(rule(1, 11, 2), rule(2, 4, -1), rule(3, 7, 2), rule(4, 3, 1), rule(5, 5, 0));
        // Priorities 2 and 2 (rule 3), 1, 0 and -1 put rule 3 first and 4 second; rule 1 has
        // priority 2 like rule 3, yet its type 11 puts it last.
        List<Long> shown = shownOrder(rules, new OrderComparator());
        assertEquals(Long.valueOf(3), shown.get(0));
        assertEquals(Long.valueOf(4), shown.get(1));
        assertEquals(Long.valueOf(1), shown.get(4));
    }

    @Test
    public void typeOrderRanksFallbackLowestAndKeepsSameTypeInOrder() {
        // Types 13, 7, 7, 1 and 11 give 2, 5, 4, 3, 1: 13 ranks highest and 11 below type 1, and
        // the tied rules 4 and 5 show as 5, 4 because the stable sort keeps 4 first and reverse
        // flips them.
        List<TriggerRule> rules = Arrays.asList(rule(1, 11, 0), rule(2, 13, 0), rule(3, 1, 0), rule(4, 7, 0), rule(5, 7, 0));
        assertEquals(Arrays.asList(2L, 5L, 4L, 3L, 1L), shownOrder(rules, new TypeComparator()));
    }
}
