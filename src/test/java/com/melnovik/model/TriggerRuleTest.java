/*
 * Checks how TriggerRule.match turns an event into activate, deactivate or no match, and how rules
 * compare for equality. The helper wraps the event type, its parameters and the activate flag into
 * a MatchRequest. Each case puts the same rule through the activating and the deactivating edge
 * with matching and non-matching parameters.
 */
package com.melnovik.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melnovik.model.TriggerRule.MatchResult.MATCH_ACTIVATE;
import static com.melnovik.model.TriggerRule.MatchResult.MATCH_DEACTIVATE;
import static com.melnovik.model.TriggerRule.MatchResult.NO_MATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TriggerRuleTest {

    /**
     * The varargs make a call with no parameters pass an empty array, so rules without parameters
     * are tested with zero event parameters.
     */
    private static TriggerRule.MatchResult match(TriggerRule rule, int type, boolean activate, String... params) {
        return rule.match(new MatchRequest(type, params, activate));
    }

    @Test
    public void triggerWithoutParametersFollowsItsEventType() {
        // headphones, charger, phone call: no parameters to compare
        TriggerRule charger = new TriggerRule(1, 2, null);
        assertEquals(MATCH_ACTIVATE, match(charger, 2, true));
        assertEquals(MATCH_DEACTIVATE, match(charger, 2, false));
        // A different event type gives NO_MATCH even on an activating event.
        assertEquals(NO_MATCH, match(charger, 1, true));
    }

    @Test
    public void parametersDecideActivationAndTheMaskDecidesDeactivation() {
        // Wi-Fi: any disconnect ends the trigger, only its own network starts it
        TriggerRule wifi = new TriggerRule(1, 4, new String[]{"3", "home"});
        assertEquals(MATCH_ACTIVATE, match(wifi, 4, true, "3", "home"));
        // On activation both parameters count: "5","office" differs from the rule's "3","home", so
        // nothing happens.
        assertEquals(NO_MATCH, match(wifi, 4, true, "5", "office"));
        // The same mismatching parameters still deactivate, so the deactivating edge of this rule
        // ignores them.
        assertEquals(MATCH_DEACTIVATE, match(wifi, 4, false, "5", "office"));

        // Bluetooth: only its own device disconnecting ends it; a null device ends every one
        TriggerRule bt = new TriggerRule(2, 3, new String[]{"AA:BB", "car"});
        assertEquals(MATCH_ACTIVATE, match(bt, 3, true, "AA:BB"));
        // A disconnect from CC:DD leaves the AA:BB rule untouched.
        assertEquals(NO_MATCH, match(bt, 3, false, "CC:DD"));
        assertEquals(MATCH_DEACTIVATE, match(bt, 3, false, "AA:BB"));
        // The cast makes the varargs array hold one null element; it does not pass a null array.
        assertEquals(MATCH_DEACTIVATE, match(bt, 3, false, (String) null));

        // place: the fence id must match on both edges, the rest only on entering
        TriggerRule place = new TriggerRule(3, 5, new String[]{"3", "48.1", "11.5", "100"});
        assertEquals(MATCH_ACTIVATE, match(place, 5, true, "3", "48.1", "11.5", "100"));
        // Only the last value differs (200 against 100), and that alone blocks activation.
        assertEquals(NO_MATCH, match(place, 5, true, "3", "48.1", "11.5", "200"));
        // The fence id "3" matches, so zeros in the other three values do not stop deactivation.
        assertEquals(MATCH_DEACTIVATE, match(place, 5, false, "3", "0", "0", "0"));
        // Fence id "4" against the rule's "3" gives no match even though every other value is
        // equal.
        assertEquals(NO_MATCH, match(place, 5, false, "4", "48.1", "11.5", "100"));
    }

    @Test
    public void rulesWithoutNameCompareByTheirFields() {
        // Two distinct arrays with equal contents still make the rules equal, so params are
        // compared by content.
        assertEquals(new TriggerRule(1, 4, new String[]{"3"}), new TriggerRule(1, 4, new String[]{"3"}));
        assertNotEquals(new TriggerRule(-1), new TriggerRule("Office", false, 0, null, null, true));
    }

    @Test
    public void removedNotificationEndsOnlyTheTriggerOfItsApp() {
        // Both rules share type 10 and differ only in the package given as the first parameter.
        TriggerRule chat = new TriggerRule(1, 10, new String[]{"com.chat", "Chat"});
        TriggerRule mail = new TriggerRule(2, 10, new String[]{"com.mail", "Mail"});
        assertEquals(MATCH_ACTIVATE, match(chat, 10, true, "com.chat"));
        assertEquals(NO_MATCH, match(mail, 10, true, "com.chat"));
        assertEquals(MATCH_DEACTIVATE, match(chat, 10, false, "com.chat"));
        // A removal from com.chat does not deactivate the mail rule, so the package has to match
        // on the deactivating edge too.
        assertEquals(NO_MATCH, match(mail, 10, false, "com.chat"));
    }
}
