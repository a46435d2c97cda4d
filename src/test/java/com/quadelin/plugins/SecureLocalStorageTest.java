/*
 * Exercises the SecureLocalStorage plugin through the Page bridge helper, opening fresh
 * CommonCordovaActivity screens. It shows that values persist across screens and that a missing
 * key answers "N". It also shows that clear and the age-based clearIfInvalid empty the store, and
 * that key actions without a key fail.
 */
package com.quadelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quadelin.shiji.CommonCordovaActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The "SecureLocalStorage" plugin (CommonLocalStorage) as the pages call it. */
@RunWith(RobolectricTestRunner.class)
public class SecureLocalStorageTest {

    /**
     * Builds the activity on the mine route and runs setup, so its web view and plugins exist
     * before a Page wraps them.
     */
    static ActivityController<CommonCordovaActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonCordovaActivity.class)
                .putExtra("url", "external://feature/homePage/homePage.html#/mine");
        return Robolectric.buildActivity(CommonCordovaActivity.class, intent).setup();
    }

    static Page page(ActivityController<CommonCordovaActivity> screen) {
        return new Page(screen.get().getWebView());
    }

    @Test
    public void storedValuesOutliveThePageAndCanBeRemoved() {
        ActivityController<CommonCordovaActivity> first = open();
        Page page = page(first);
        assertEquals("OK", page.answer(page.exec("SecureLocalStorage", "setItem", "[\"token\",\"t-1\"]")));
        // Tearing the first screen down before opening a second shows that the value is kept
        // beyond one activity instance.
        first.pause().stop().destroy();

        page = page(open());
        assertEquals("t-1", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"token\"]")));
        page.answer(page.exec("SecureLocalStorage", "removeItem", "[\"token\"]"));
        // After removeItem, a missing key answers "N" rather than an empty string.
        assertEquals("N", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"token\"]")));
    }

    @Test
    public void clearEmptiesAStoreThatHeldValuesAtStart() {
        Page page = page(open());
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"userId\",\"100001\"]"));
        // A second screen is opened so that the store already holds userId when it starts.
        page = page(open());
        assertEquals("OK", page.answer(page.exec("SecureLocalStorage", "clear", "[]")));
        assertEquals("N", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"userId\"]")));
    }

    @Test
    public void clearIfInvalidClearsOnlyAStoreFileOlderThanTenDays() throws Exception {
        Page page = page(open());
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"userId\",\"100001\"]"));
        File old = RuntimeEnvironment.getApplication().getFileStreamPath("commonLocalStorage.sdat");
        // Makes sure the store file exists; it is fresh, so the first clearIfInvalid keeps userId.
        old.createNewFile();
        assertEquals("OK", page.answer(page.exec("SecureLocalStorage", "clearIfInvalid", "[]")));
        assertEquals("100001", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"userId\"]")));

        // Backdates the file by 11 days (11 × 24 × 3600 × 1000 = 950,400,000 ms), older than ten
        // days, so the next clearIfInvalid empties the store.
        old.setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        page.answer(page.exec("SecureLocalStorage", "clearIfInvalid", "[]"));
        assertEquals("N", page.answer(page.exec("SecureLocalStorage", "getItem", "[\"userId\"]")));
    }

    @Test
    public void keyActionsWithoutAKeyFail() {
        Page page = page(open());
        // An empty argument array means no key; the failure arrives with the "error:" prefix that
        // Page adds.
        String answer = page.answer(page.exec("SecureLocalStorage", "getItem", "[]"));
        assertTrue(answer, answer.startsWith("error:") && answer.contains("Key is empty or null"));
    }
}
