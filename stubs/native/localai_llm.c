/*
 * Stand-in for liblocalai_llm.so, the app's JNI glue over MNN's LLM runtime and a model's weights.
 * No model runs: nativeCreate checks the model files that config.json names, and nativeGenerate
 * computes a plain reply from the prompt for the task the system prompt names: classification
 * (keyMask = number of items, JSON), group summary, recap, or single summary. Texts are UTF-8.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

typedef struct { char backend[16]; } Llm;
typedef struct { char *p; size_t n, cap; } Buf;
typedef struct { const char *s, *e; } Span;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) b->p = realloc(b->p, b->cap = (b->n + n + 1) * 2);
    memcpy(b->p + b->n, s, n);
    b->p[b->n += n] = 0;
}
static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }
static void putspan(Buf *b, Span s) { put(b, s.s, s.e - s.s); }

static char *cstr(JNIEnv *env, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
    s[n] = 0;
    return s;
}

static int u8len(unsigned char c) { return c < 0x80 ? 1 : c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : 2; }
static int isword(char c) { return isalnum((unsigned char) c); }

/* Width of s with ASCII 1 and anything else wide: display units as the app counts them (wide 2),
   or characters (wide 1). */
static int width(Span s, int wide) {
    int u = 0;
    for (const char *p = s.s; p < s.e; p += u8len(*p)) u += (unsigned char) *p < 0x80 ? 1 : wide;
    return u;
}
static int units(Span s) { return width(s, 2); }

static Span trim(Span s) {
    while (s.s < s.e && isspace((unsigned char) *s.s)) s.s++;
    while (s.e > s.s && isspace((unsigned char) s.e[-1])) s.e--;
    return s;
}

/* Byte length of a clause mark at p, or 0. ASCII ',' and '.' end a clause only before a space. */
static int stop_at(const char *p) {
    static const char *const marks[] = {"，", "。", "；", "！", "？", "\n", ";", "!", "?", NULL};
    for (int i = 0; marks[i]; i++) if (!strncmp(p, marks[i], strlen(marks[i]))) return strlen(marks[i]);
    return (*p == ',' || *p == '.') && (p[1] == ' ' || p[1] == 0) ? 1 : 0;
}

/* The first clause of s, at most max wide (see width), never cut inside an ASCII word or number. */
static Span cut(Span s, int max, int wide) {
    s = trim(s);
    const char *p = s.s;
    for (int u = 0; p < s.e && !stop_at(p); p += u8len(*p)) {
        if ((u += (unsigned char) *p < 0x80 ? 1 : wide) > max) {
            const char *q = p;
            while (isword(*p) && q > s.s && isword(q[-1])) q--;
            if (q > s.s) p = q;
            break;
        }
    }
    return trim((Span){s.s, p});
}
static Span clause(Span s, int max) { return cut(s, max, 2); }

/* The text after label up to the first endmark (or the end). */
static Span field(const char *text, const char *label, const char *endmark) {
    const char *p = strstr(text, label), *e;
    if (!p) return (Span){text, text};
    p += strlen(label);
    e = strstr(p, endmark);
    return trim((Span){p, e ? e : p + strlen(p)});
}

/* Appends each labelled code in s (label and code as written, e.g. "取件码 12-3-4567") whose code is
   not yet in b, after sep. Codes are 4+ letters, digits or dashes and hold a digit. */
static void add_codes(Buf *b, Span s, const char *sep) {
    static const char *const labels[] = {"取件码", "提货码", "取货码", "取餐码", "核销码", "兑换码",
        "验证码", "校验码", "动态码", "动态密码", "动态口令", "确认码", "verification code",
        "security code", "passcode", NULL};
    for (const char *p = s.s; p < s.e; p += u8len(*p)) {
        for (int i = 0; labels[i]; i++) {
            size_t l = strlen(labels[i]);
            if ((size_t) (s.e - p) < l || strncasecmp(p, labels[i], l)) continue;
            const char *q = p + l, *code;
            while (q < s.e) {
                if (*q == ' ' || *q == ':' || *q == '#') q++;
                else if (!strncmp(q, "：", 3) || !strncmp(q, "为", 3) || !strncmp(q, "是", 3)) q += 3;
                else if (!strncasecmp(q, "is ", 3)) q += 3;
                else break;
            }
            int digit = 0;
            for (code = q; q < s.e && (isword(*q) || *q == '-'); q++) digit |= isdigit((unsigned char) *q);
            if (digit && q - code >= 4 && !memmem(b->n ? b->p : "", b->n, code, q - code)) {
                if (b->n) puts_(b, sep);
                put(b, p, q - p);
            }
            p = q - 1;
            break;
        }
    }
}

static int has_any(Span s, const char *const *words) {
    char *t = strndup(s.s, s.e - s.s);
    int found = 0;
    for (int i = 0; words[i] && !found; i++) found = strcasestr(t, words[i]) != NULL;
    free(t);
    return found;
}

/* Classifier: item i's class and vip from its own title and text, by the system prompt's rules. */
static void classify(Buf *o, const char *user, int n) {
    static const char *const vip[] = {"验证码", "校验码", "动态码", "动态密码", "verification code",
        "收款", "扣款", "消费", "还款", "退款", "转账", "到账", "支付", "付款", "账单", "出账",
        "账号安全", "异地登录", "航班", "改签", "延误", "未接来电", NULL};
    static const char *const plain[] = {"取件码", "取货码", "提货码", "取餐码", NULL};
    static const char *const noise[] = {"领券", "促销", "特惠", "优惠券", "惊喜券", "限时", "秒杀",
        "红包", "积分", "会员权益", "拉新", NULL};
    puts_(o, "{\"items\":[");
    for (int i = 1; i <= n; i++) {
        char key[32];
        snprintf(key, sizeof key, "\nid:%d\n", i);
        const char *b = strstr(user, key), *t = b ? strstr(b, "\n标题:") : NULL;
        const char *c = t ? strstr(t, "\n内容:") : NULL, *e = c ? strchr(c + 1, '\n') : NULL;
        Span item = {t ? t : user, e ? e : t ? t + strlen(t) : user};
        snprintf(key, sizeof key, "%s{\"id\":\"%d\",", i > 1 ? "," : "", i);
        puts_(o, key);
        puts_(o, has_any(item, vip) ? "\"class\":\"important\",\"vip\":true}"
                : !has_any(item, plain) && has_any(item, noise) ? "\"class\":\"noise\",\"vip\":false}"
                : "\"class\":\"normal\",\"vip\":false}");
    }
    puts_(o, "]}");
}

/* Group: the newest item's title and first clause, then another item's (at most half of a body
   that is one clause, so no two whole bodies are copied), then every labelled code. */
static void group(Buf *o, const char *user) {
    Span title[8], body[8];
    int n = 0;
    const char *p = strstr(user, "<notif>\n"), *end = p ? strstr(p, "\n</notif>") : NULL;
    for (p = end ? p + 8 : NULL; p && p < end; p++) {
        const char *eol = memchr(p, '\n', end - p), *sep;
        if (!eol) eol = end;
        const char *dot = p;
        while (dot < eol && isdigit((unsigned char) *dot)) dot++;
        sep = dot > p && !strncmp(dot, ". ", 2) ? strstr(dot, ": ") : NULL;
        if (sep && sep < eol && n < 8) {
            title[n] = (Span){dot + 2, sep};
            body[n++] = (Span){sep + 2, eol};
        } else if (n) {
            body[n - 1].e = eol;
        }
        p = eol;
    }
    if (!n) return;
    Span first = clause(body[n - 1], 48);
    putspan(o, title[n - 1]);
    puts_(o, "：");
    putspan(o, first);
    for (int i = n - 2; i >= 0; i--) {
        Span b = trim(body[i]), c = clause(b, 48);
        if (c.s == c.e || (c.e - c.s == first.e - first.s && !memcmp(c.s, first.s, c.e - c.s))) continue;
        if (c.e == b.e && units(c) >= 20) c = clause(b, units(c) / 2);
        puts_(o, "；");
        putspan(o, title[i]);
        puts_(o, "：");
        putspan(o, c);
        break;
    }
    for (int i = n - 1; i >= 0; i--) {
        add_codes(o, title[i], "，");
        add_codes(o, body[i], "，");
    }
}

/* Recap: the body's first clauses (at least 8 units, at most 40), then every labelled code. */
static void recap(Buf *o, const char *user) {
    Span title = field(user, "\n标题：", "\n"), body = field(user, "\n正文：", "\n</notif>");
    for (Span rest = body; rest.s < rest.e && units((Span){o->p, o->p + o->n}) < 8;) {
        Span c = clause(rest, 40 - units((Span){o->p, o->p + o->n}));
        if (c.s == c.e) break;
        if (o->n) puts_(o, "，");
        putspan(o, c);
        rest.s = c.e + stop_at(c.e);
        rest = trim(rest);
    }
    add_codes(o, title, "，");
    add_codes(o, body, "，");
    puts_(o, "。");
}

/* Single summary within the characters the prompt allows ("不超过22个字"): every labelled code
   whole, then the title if it fits, then as much of the first clause as fits. */
static void single(Buf *o, const char *user) {
    Span title = field(user, "\n标题:", "\n"), body = field(user, "\n内容:", "\n</notif>");
    const char *limit = strstr(user, "不超过");
    Buf codes = {0};
    add_codes(&codes, body, "，");
    int room = (limit ? atoi(limit + strlen("不超过")) : 1 << 20)
            - width((Span){codes.p, codes.p + codes.n}, 1) - (codes.n ? 1 : 0);
    free(codes.p);
    int t = title.e > title.s ? width(title, 1) + 1 : 0; /* the title and its colon */
    if (t > room) title.e = title.s, t = 0;
    Span c = cut(body, room - t, 1);
    putspan(o, title);
    if (o->n && c.e > c.s) puts_(o, "：");
    putspan(o, c);
    add_codes(o, body, "，");
}

/* Bytes of s that fit max tokens: a non-ASCII character, an ASCII word or a symbol is one token. */
static size_t fit(const char *s, size_t n, int max) {
    size_t i = 0;
    for (int tokens = 0; i < n;) {
        size_t step = u8len(s[i]);
        if (isword(s[i])) while (i + step < n && isword(s[i + step])) step++;
        if (!isspace((unsigned char) s[i]) && ++tokens > max) break;
        i += step;
    }
    return i;
}

static const char *model_file(const char *json, const char *key, char *out, size_t max) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat), *e;
    if (p && (p = strchr(p + strlen(pat), ':'))) p += 1 + strspn(p + 1, " \t\r\n");
    if (!p || *p != '"' || !(e = strchr(++p, '"')) || (size_t) (e - p) >= max) return NULL;
    memcpy(out, p, e - p);
    out[e - p] = 0;
    return out;
}

static int is_file(const char *dir, int dirlen, const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%.*s%s", dirlen, dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* A handle when config.json reads as an object and the model and weight files it names (default
   llm.mnn, llm.mnn.weight, beside it) exist; else 0. Any backend is accepted. */
JNIEXPORT jlong JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeCreate(
        JNIEnv *env, jclass cls, jbyteArray configPath, jbyteArray backend, jbyteArray configJson) {
    char *path = cstr(env, configPath), *json = NULL, name[256];
    Llm *llm = NULL;
    FILE *f = fopen(path, "rb");
    if (f) {
        json = calloc(1, 1 << 21);
        fread(json, 1, (1 << 21) - 1, f);
        fclose(f);
    }
    const char *slash = strrchr(path, '/');
    int dirlen = slash ? (int) (slash - path + 1) : 0;
    if (json && json[strspn(json, " \t\r\n")] == '{'
            && is_file(path, dirlen, model_file(json, "llm_model", name, sizeof name) ? name : "llm.mnn")
            && is_file(path, dirlen, model_file(json, "llm_weight", name, sizeof name) ? name : "llm.mnn.weight")) {
        char *be = cstr(env, backend);
        llm = calloc(1, sizeof *llm);
        snprintf(llm->backend, sizeof llm->backend, "%s", be);
        free(be);
    }
    free(json);
    free(path);
    return (jlong) (intptr_t) llm;
}

JNIEXPORT jint JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeHexagonArch(JNIEnv *env, jclass cls) {
    return 0;
}

/* The reply, after an empty think block as a thinking model gives under /no_think. */
JNIEXPORT jbyteArray JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeGenerate(
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray system, jbyteArray user, jint maxTokens,
        jint keyMask) {
    char *sys = cstr(env, system), *usr = cstr(env, user);
    Buf o = {0};
    if (keyMask > 0) classify(&o, usr, keyMask);
    else if (strstr(sys, "你是通知概括助手") == sys) recap(&o, usr);
    else if (strstr(usr, "以下是按时间从早到晚的通知") == usr) group(&o, usr);
    else single(&o, usr);
    size_t n = o.n ? fit(o.p, o.n, maxTokens) : 0;
    static const char think[] = "<think>\n\n</think>\n\n";
    jbyteArray out = (*env)->NewByteArray(env, n ? sizeof think - 1 + n : 0);
    if (out && n) {
        (*env)->SetByteArrayRegion(env, out, 0, sizeof think - 1, (const jbyte *) think);
        (*env)->SetByteArrayRegion(env, out, sizeof think - 1, n, (const jbyte *) o.p);
    }
    free(o.p);
    free(sys);
    free(usr);
    return out;
}

JNIEXPORT void JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeDestroy(JNIEnv *env, jclass cls, jlong ptr) {
    free((Llm *) (intptr_t) ptr);
}
