/*
 * Drives the customer-service action the way a page does. Values stored first through
 * SecureLocalStorage must reach the chat SDK's user info. The chat screen must start with the
 * source title the test expects for a goods-detail page.
 */
package com.quadelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;
import com.quadelin.shiji.CommonCordovaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** CDVCallPlugin: the pages' customer-service button. */
@RunWith(RobolectricTestRunner.class)
public class CDVCallPluginTest {

    @Test
    public void contactCustomerServiceHandsTheStoredUserToTheChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonCordovaActivity.class)
                .putExtra("url", "external://feature/homePage/homePage.html#/goodsDetail");
        CommonCordovaActivity common = Robolectric.buildActivity(CommonCordovaActivity.class, intent).setup().get();
        Page page = new Page(common.getWebView());
        // Each store call is awaited with answer, so both values are written before the contact
        // action reads them.
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"userId\",\"100001\"]"));
        page.answer(page.exec("SecureLocalStorage", "setItem", "[\"telephone\",\"13800000000\"]"));

        // Its answer is not awaited; the user info and the started chat are checked as soon as
        // exec returns.
        page.exec("CDVCallPlugin", "contactCustomerService", "[{\"pageSource\":1}]");
        assertEquals("100001", Unicorn.getUserInfo().userId);
        assertTrue(Unicorn.getUserInfo().data.contains("13800000000"));
        Intent chat = Shadows.shadowOf(common).getNextStartedActivity();
        // The chat is found as the next activity the common screen started.
        assertEquals(ServiceMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The title expected for pageSource 1 on a goodsDetail route.
        assertEquals("商品详情页", chat.getStringExtra("source_title"));
    }
}
