/*
 * Drives each LLM job (classify, summarize_group, summarize_recap, summarize) by method name and
 * checks the keys of the reply Bundle. Before each one, useModel picks a model folder, and passing
 * false as its second argument leaves model_ready false. notifications() builds every job input as
 * parallel lists. The engine tests read engine_loaded from get_config and poll it, because a load
 * started by set_config, reset_engine with preload, or a bound service finishes after the
 * triggering call has returned.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.call;
import static io.github.nortera.localainotif.Ui.useModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LLM jobs through the provider, on the native stand-in and a minimal model folder. */
@RunWith(RobolectricTestRunner.class)
public class InferenceProviderLlmTest {

    /**
     * Pairs up the alternating title/text arguments into three lists of equal length, one entry
     * per notification, all from one package, so the argument count must be even; six strings give
     * three notifications.
     */
    private static Bundle notifications(String... titleAndText) {
        ArrayList<String> titles = new ArrayList<>(), texts = new ArrayList<>(), packages = new ArrayList<>();
        for (int i = 0; i < titleAndText.length; i += 2) {
            titles.add(titleAndText[i]);
            texts.add(titleAndText[i + 1]);
            packages.add("com.example.app");
        }
        Bundle in = new Bundle();
        in.putStringArrayList("titles", titles);
        in.putStringArrayList("messageList", texts);
        in.putStringArrayList("packages", packages);
        in.putString("package", "com.example.app");
        return in;
    }

    private static boolean engineLoaded() {
        return call("get_config", null).getBoolean("engine_loaded");
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, then asserts. The final assert
     * fails the test if the asynchronous load never finished.
     */
    private static void awaitEngineLoaded() throws InterruptedException {
        for (int i = 0; i < 100 && !engineLoaded(); i++) Thread.sleep(50);
        assertTrue(engineLoaded());
    }

    private static void setAlwaysLoad(boolean on) {
        Bundle config = new Bundle();
        config.putBoolean("always_load_model", on);
        // A status of "0" is what every test here takes as success.
        assertEquals("0", call("set_config", config).getString("status"));
    }

    @Test
    public void classifyGivesClassAndVipPerNotificationInOrder() throws Exception {
        useModel("qwen3.5-0.8b-mnn", true);
        Bundle out = call("classify", notifications(
                "招商银行", "您尾号8871的信用卡消费人民币1288.00元",
                "小王", "晚上一起吃饭吗",
                "某商城", "周末特惠，点此领券"));
        assertEquals("0", out.getString("status"));
        // The three reply lists run in input order, so index i answers notification i: the bank
        // charge is important and VIP, the chat is normal, and the promotion is noise.
        assertEquals(List.of("important", "normal", "noise"), out.getStringArrayList("localai_class_list"));
        assertEquals(List.of("true", "false", "false"), out.getStringArrayList("localai_vip_list"));
        assertEquals(List.of("0", "0", "0"), out.getStringArrayList("errorcode_list"));
    }

    @Test
    public void groupSummaryKeepsTheCode() throws Exception {
        useModel("m", true);
        Bundle in = notifications(
                "菜鸟驿站", "您的快递已到东门驿站，取件码 12-3-4567，请在18点前取件",
                "妈妈", "周末回家吃饭吗，做了你爱吃的菜",
                "项目群", "明天上午十点在三楼会议室评审方案，请准时参加");
        in.putInt("totalCount", 3);
        in.putBoolean("include_item_summaries", false);
        String summary = call("summarize_group", in).getString("group_summary");
        // The summary is the assertion message, so a failure prints the model's text; it must keep
        // both the group title and the pickup code from the bodies.
        assertTrue(summary, summary.contains("项目群") && summary.contains("12-3-4567"));
    }

    @Test
    public void recapForLongBodyAndErrorForShortOne() throws Exception {
        useModel("m", true);
        Bundle in = new Bundle();
        in.putString("title", "航班变更");
        in.putString("body", "您预订的明天上午航班改为下午三点起飞，登机口改为B12，"
                + "请您提前两小时到达机场办理乘机手续，如需改签或退票请联系客服，确认码 AB1234。");
        // The first body is well over 50 characters and gets a recap. The later one-sentence body,
        // 11 characters, is refused with "invalid recap body".
        in.putInt("min_length", 50);
        Bundle out = call("summarize_recap", in);
        String recap = out.getString("localai.notification_recap");
        assertEquals("0", out.getString("status"));
        assertTrue(recap, recap.startsWith("您预订的明天上午航班改为下午三点起飞") && recap.contains("AB1234"));

        in.putString("body", "航班改为下午三点起飞。");
        assertEquals("invalid recap body", call("summarize_recap", in).getString("reason"));
    }

    @Test
    public void singleSummaryIsASparkleLineKeepingTheCode() throws Exception {
        useModel("m", true);
        Bundle out = call("summarize", notifications("丰巢快递柜", "您的包裹已存入小区北门3号柜，取件码 884213，请于24小时内取出"));
        // The single summary is one line: a sparkle, the title, a colon, the cut start of the
        // body, and the pickup code kept whole.
        assertEquals(List.of("✨丰巢快递柜：您的包裹已，取件码 884213"), out.getStringArrayList("outputtext_list"));
        assertEquals(List.of("0"), out.getStringArrayList("errorcode_list"));
    }

    @Test
    public void missingModelFilesGiveErrors() throws Exception {
        // With the model not ready, every job degrades without loading the engine: classify falls
        // back to "normal" with error code "1", the group summary is empty, and the recap gives
        // reason "model unavailable".
        useModel("partial", false);
        assertFalse(call("get_config", null).getBoolean("model_ready"));
        Bundle classified = call("classify", notifications("小王", "晚上一起吃饭吗"));
        assertEquals(List.of("normal"), classified.getStringArrayList("localai_class_list"));
        assertEquals(List.of("1"), classified.getStringArrayList("errorcode_list"));
        assertEquals("", call("summarize_group", notifications("小王", "晚上一起吃饭吗"))
                .getString("group_summary"));
        Bundle recap = new Bundle();
        // Repeated three times so the body is long, and the refusal comes from the missing model
        // rather than the body length.
        recap.putString("body", "明天上午的航班因天气原因改为下午三点起飞，请提前两小时到达机场办理手续".repeat(3));
        assertEquals("model unavailable", call("summarize_recap", recap).getString("reason"));
        assertFalse(engineLoaded());
    }

    @Test
    public void engineLoadsOnUseUnloadsWhenIdleUnlessAlwaysLoaded() throws Exception {
        useModel("m", true);
        assertFalse(engineLoaded());
        call("classify", notifications("小王", "在吗"));
        assertTrue(engineLoaded());
        // Fire the idle timer the call armed, without waiting its 180 s.
        ContentProvider provider;
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(Uri.parse("content://io.github.nortera.localainotif.provider"))) {
            provider = client.getLocalContentProvider();
        }
        // Reads the private field by reflection and runs the armed task in place of waiting, so
        // the unload can be checked immediately.
        Field timer = InferenceProvider.class.getDeclaredField("mIdleUnloadTask");
        timer.setAccessible(true);
        ((Runnable) timer.get(provider)).run();
        assertFalse(engineLoaded());

        setAlwaysLoad(true);
        awaitEngineLoaded();
        call("classify", notifications("小王", "在吗"));
        // With always_load_model on, classify arms no idle unload, so the field reads null.
        assertNull(timer.get(provider));

        Bundle preload = new Bundle();
        preload.putBoolean("preload", true);
        // reset_engine without extras unloads the engine. With preload true it loads again in the
        // background, hence the wait that follows.
        assertEquals("0", call("reset_engine", null).getString("status"));
        assertFalse(engineLoaded());
        call("reset_engine", preload);
        awaitEngineLoaded();
    }

    @Test
    public void boundKeepAliveServiceMarksSystemServerAndPreloads() throws Exception {
        useModel("m", true);
        setAlwaysLoad(true);
        awaitEngineLoaded();
        call("reset_engine", null);
        assertFalse(engineLoaded());
        // Resetting first makes the later load observable as the service's doing:
        // system_hook_active is false until the service is bound.
        assertFalse(call("get_config", null).getBoolean("system_hook_active"));

        assertNotNull(Robolectric.buildService(ModelKeepAliveService.class).create().bind().get());
        assertTrue(call("get_config", null).getBoolean("system_hook_active"));
        awaitEngineLoaded();
    }
}
