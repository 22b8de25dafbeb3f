/*
 * Calls the reply checks directly with canned model text, so no engine is needed.
 * Classifier.parseJson fills one class/vip row per notification id.
 * InferenceProvider.finalizeGroupSummary cleans a group reply or returns null.
 * InferenceProvider.finalizeRecap cleans a recap or returns an empty string. The fixed titles and
 * bodies hold the codes and the texts that the checks compare each reply against.
 */
package io.github.nortera.localainotif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks a model reply passes before the provider uses it: rejected and repaired replies. */
@RunWith(RobolectricTestRunner.class)
public class LlmReplyRulesTest {
    private static final List<String> TITLES = List.of("菜鸟驿站", "妈妈", "项目群");
    private static final List<String> BODIES = List.of(
            "您的快递已到东门驿站，取件码 12-3-4567", "周末回家吃饭吗，做了你爱吃的菜", "明天上午十点在三楼会议室评审方案");
    private static final String RECAP_BODY = "您预订的明天上午航班改为下午三点起飞，请提前两小时到达机场，确认码 AB1234。";

    /**
     * Row i receives class and vip for id i+1. Rows the parser rejects or never reaches stay
     * {null, null}.
     */
    private static String[][] classify(String reply, int n) {
        String[][] out = new String[n][2];
        Classifier.parseJson(reply, out);
        return out;
    }

    private static String group(String reply, int total) {
        // Always compares against the three fixture notifications; only the total count passed in
        // varies.
        return InferenceProvider.finalizeGroupSummary(reply, "app", total, 3, BODIES, TITLES);
    }

    @Test
    public void truncatedClassifierJsonKeepsItsCompleteItems() {
        // The reply is cut off inside its third item. The think block is skipped, the numeric id 2
        // is accepted like the string "1", both complete items land, and row 2 stays empty.
        String[][] out = classify("<think>\n\n</think>\n\n{\"items\":[{\"id\":\"1\",\"class\":\"important\",\"vip\":true},"
                + "{\"id\":2,\"class\":\"noise\",\"vip\":false},{\"id\":\"3\",\"cla", 3);
        assertArrayEquals(new String[]{"important", "true"}, out[0]);
        assertArrayEquals(new String[]{"noise", "false"}, out[1]);
        assertArrayEquals(new String[]{null, null}, out[2]);
    }

    @Test
    public void classifierJsonDropsRepeatedOrBadIdsAndNoiseWithoutVipFalse() {
        // Trace: id "1" appears twice, so row 0 stays empty. " 2 " is noise with no vip, so row 1
        // is empty. "3.0" is no valid id, so row 2 is empty. Id 4 lands as normal with vip false
        // although the reply says true. "urgent" is no known class, so row 4 is empty. Id 9 is
        // past n = 5 and ignored.
        String[][] out = classify("{\"items\":[{\"id\":\"1\",\"class\":\"normal\",\"vip\":false},"
                + "{\"id\":\"1\",\"class\":\"normal\",\"vip\":false},{\"id\":\" 2 \",\"class\":\"noise\"},"
                + "{\"id\":\"3.0\",\"class\":\"normal\",\"vip\":false},{\"id\":\"4\",\"class\":\"normal\",\"vip\":true},"
                + "{\"id\":\"5\",\"class\":\"urgent\",\"vip\":true},{\"id\":\"9\",\"class\":\"normal\",\"vip\":false}]}", 5);
        assertArrayEquals(new String[]{null, null}, out[0]);
        assertArrayEquals(new String[]{null, null}, out[1]);
        assertArrayEquals(new String[]{null, null}, out[2]);
        assertArrayEquals(new String[]{"normal", "false"}, out[3]);
        assertArrayEquals(new String[]{null, null}, out[4]);
    }

    @Test
    public void groupSummaryIsCleanedAndGetsItsCountSuffix() {
        // For total 3 the think block, the "摘要：" prefix and the model's own trailing count phrase
        // are removed. For total 12 the final full stop is dropped and the suffix "等共 12 条通知" is
        // appended.
        assertEquals("项目群明天十点评审方案；取件码 12-3-4567 待取",
                group("<think>\n</think>\n摘要：项目群明天十点评审方案；取件码 12-3-4567 待取等共3条通知。", 3));
        assertEquals("项目群明天十点评审方案等共 12 条通知", group("项目群明天十点评审方案。", 12));
    }

    @Test
    public void groupSummaryRejectsInventedOrLostCodesCopiesLeaksAndLoops() {
        // Each line is rejected: an invented code that no body has, a lost pickup code, a verbatim
        // copy of a body, a leaked "/no_think", an unclosed think block, and a run of repeated
        // characters.
        assertNull(group("项目群明天十点评审方案，取件码 12-3-4567，验证码 885566", 3));
        assertNull(group("项目群明天十点评审方案，妈妈问周末是否回家", 3));
        assertNull(group("明天上午十点在三楼会议室评审方案。", 12));
        assertNull(group("项目群评审方案，取件码 12-3-4567\n/no_think", 3));
        assertNull(group("<think>先看第一条", 3));
        assertNull(group("取件码 12-3-4567哈哈哈哈哈哈哈", 3));
    }

    @Test
    public void recapKeepsTwoSentencesAndRejectsCutCopiedOrCodelessText() {
        // Keeps the first two sentences, strips the "概括：" prefix, and drops the third sentence.
        assertEquals("航班改为下午三点起飞，确认码 AB1234。请提前两小时到达机场。",
                InferenceProvider.finalizeRecap("概括：航班改为下午三点起飞，确认码 AB1234。请提前两小时到达机场。祝旅途愉快。",
                        "航班变更", RECAP_BODY));
        // Text ending in an ellipsis, text missing the body's code AB1234, and text that is only
        // the title all come back empty.
        assertEquals("", InferenceProvider.finalizeRecap("航班改为下午三点起飞，确认码 AB1234…", "航班变更", RECAP_BODY));
        assertEquals("", InferenceProvider.finalizeRecap("航班改为下午三点起飞。", "航班变更", RECAP_BODY));
        assertEquals("", InferenceProvider.finalizeRecap("航班变更 AB1234", "航班变更 AB1234", RECAP_BODY));
    }
}
