/*
 * Checks that deleting one trigger removes only its own prerendered folder icon. Two type 9
 * triggers with ids 2 and 12 are stored and an empty icon file is created for each in
 * caf_prerender. After trigger 2 is deleted, its file must be gone and the other must remain.
 */
package com.melnovik.trigger;

import android.content.Context;

import com.melnovik.model.TriggerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TriggerManagerTest {

    private final EngineFixture fx = new EngineFixture();

    @Test
    public void deletingATriggerKeepsTheFolderIconsOfOtherTriggers() throws Exception {
        long home = fx.profile("Home");
        // The name folder_12.png ends in 2.png, so this pair shows that the deletion matches the
        // whole file name and not its ending.
        for (long id : new long[]{2, 12}) {
            TriggerRule rule = new TriggerRule("Trigger " + id, true, 9, new String[]{}, new String[]{"com.example.mail"}, true, home);
            // The id is set before the insert and the insert's result is ignored, so the file
            // names rely on the store keeping these ids.
            rule.id = id;
            fx.manager.triggerStore.insertTrigger(rule);
        }
        File dir = fx.app.getDir("caf_prerender", Context.MODE_PRIVATE);
        File two = new File(dir, "folder_2.png");
        File twelve = new File(dir, "folder_12.png");
        two.createNewFile();
        // Empty files are enough because only their existence is checked.
        twelve.createNewFile();

        fx.manager.deleteTrigger(fx.app, 2, true);

        assertFalse(two.exists());
        assertTrue(twelve.exists());
    }
}
