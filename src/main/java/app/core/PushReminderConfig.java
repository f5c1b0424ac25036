/*
 * Holds push-reminder settings in final fields that Gson maps to JSON keys. A built-in DEFAULT
 * supplies texts for two variant keys in thirteen language tags. Escalation nests a dismiss-count
 * threshold and an interval in hours. Callers read the enabled flag, the minimum interval and the
 * escalation through getters, and pick a message with textFor, which tries the exact tag, then the
 * lower-cased tag, then English, then any entry. equals, hashCode and toString cover every field,
 * so configs compare by value.
 */
package app.core;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Push reminder settings read with Gson; {@link #DEFAULT} holds the built-in values and texts.
 */
public final class PushReminderConfig {

    /**
     * Pairs a dismiss-count threshold with an interval in hours; equals, hashCode and toString
     * compare and print both fields.
     */
    public static final class Escalation {
        @SerializedName("afterDismissCount")       private final int afterDismissCount;
        @SerializedName("intervalHoursAfterEscalation") private final int intervalHoursAfterEscalation;

        /**
         * Gson builds Escalation through this no-arg constructor and then sets the fields from
         * JSON, so keys that are absent from the JSON keep 3 and 72.
         */
        public Escalation() {
            this.afterDismissCount = 3;
            this.intervalHoursAfterEscalation = 72;
        }

        public int getAfterDismissCount() { return afterDismissCount; }
        public int getIntervalHoursAfterEscalation() { return intervalHoursAfterEscalation; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Escalation)) return false;
            Escalation other = (Escalation) o;
            if (afterDismissCount != other.afterDismissCount) return false;
            return intervalHoursAfterEscalation == other.intervalHoursAfterEscalation;
        }

        @Override
        public int hashCode() {
            // Combines both fields with a factor of 31, which matches equals; the defaults 3 and
            // 72 give 3 * 31 + 72 = 165.
            return afterDismissCount * 31 + intervalHoursAfterEscalation;
        }

        @Override
        public String toString() {
            return "Escalation(afterDismissCount=" + afterDismissCount
                    + ", intervalHoursAfterEscalation=" + intervalHoursAfterEscalation + ")";
        }
    }

    /**
     * SerializedName fixes each JSON key, so renaming a Java field does not change the key that
     * Gson reads.
     */
    @SerializedName("enabled")               private final boolean enabled;
    @SerializedName("minIntervalHours")      private final int minIntervalHours;
    @SerializedName("escalation")            private final Escalation escalation;
    @SerializedName("showOnColdStart")       private final boolean showOnColdStart;
    @SerializedName("showOnForegroundReturn") private final boolean showOnForegroundReturn;
    /**
     * Maps variant key to language tag to message text; textFor is the lookup path, and DEFAULT
     * fills the keys "vpn" and "messenger".
     */
    @SerializedName("texts")                 private final Map<String, Map<String, String>> texts;

    /**
     * Both variants include an "en" entry, so textFor on DEFAULT returns null only for an unknown
     * variant and never reaches its first-entry fallback.
     */
    public static final PushReminderConfig DEFAULT = new PushReminderConfig(
            new Escalation(),
            MapsKt.mapOf(
                    new Pair<>("vpn", MapsKt.mapOf(
                            new Pair<>("ru", "Включите разрешение на push-уведомления — это обеспечит более качественное VPN-соединение."),
                            new Pair<>("en", "Enable push notifications — this ensures a better VPN connection."),
                            new Pair<>("hy", "Միացրեք push-ծանուցումները — սա կապահովի VPN-ի ավելի որակյալ միացում:"),
                            new Pair<>("de", "Aktivieren Sie Push-Benachrichtigungen — das sorgt für eine bessere VPN-Verbindung."),
                            new Pair<>("es", "Active las notificaciones push: garantiza una mejor conexión VPN."),
                            new Pair<>("fr", "Activez les notifications push : cela garantit une meilleure connexion VPN."),
                            new Pair<>("it", "Attiva le notifiche push: garantisce una migliore connessione VPN."),
                            new Pair<>("pt", "Ative as notificações push — isso garante uma conexão VPN melhor."),
                            new Pair<>("ar", "فعّل إشعارات Push — يضمن ذلك اتصال VPN أفضل."),
                            new Pair<>("fa", "اعلان‌های push را فعال کنید — این کار اتصال VPN بهتری را تضمین می‌کند."),
                            new Pair<>("bn", "পুশ নোটিফিকেশন চালু করুন — এটি আরও ভালো VPN সংযোগ নিশ্চিত করবে।"),
                            new Pair<>("vi", "Bật thông báo push — điều này đảm bảo kết nối VPN tốt hơn."),
                            new Pair<>("zh-Hans", "开启推送通知 — 这将确保更稳定的 VPN 连接。")
                    )),
                    new Pair<>("messenger", MapsKt.mapOf(
                            new Pair<>("ru", "Включите разрешение на push-уведомления — это обеспечит более качественную работу мессенджера и звонков."),
                            new Pair<>("en", "Enable push notifications — this ensures better messaging and call delivery."),
                            new Pair<>("hy", "Միացրեք push-ծանուցումները — սա կապահովի մեսենջերի և զանգերի ավելի որակյալ աշխատանք:"),
                            new Pair<>("de", "Aktivieren Sie Push-Benachrichtigungen — das sorgt für besseres Messaging und Anrufzustellung."),
                            new Pair<>("es", "Active las notificaciones push: garantiza un mejor funcionamiento de la mensajería y las llamadas."),
                            new Pair<>("fr", "Activez les notifications push : cela garantit un meilleur fonctionnement de la messagerie et des appels."),
                            new Pair<>("it", "Attiva le notifiche push: garantisce un migliore funzionamento di messaggi e chiamate."),
                            new Pair<>("pt", "Ative as notificações push — isso garante melhor funcionamento de mensagens e chamadas."),
                            new Pair<>("ar", "فعّل إشعارات Push — يضمن ذلك تشغيلاً أفضل للرسائل والمكالمات."),
                            new Pair<>("fa", "اعلان‌های push را فعال کنید — این کار عملکرد بهتر پیام‌رسان و تماس‌ها را تضمین می‌کند."),
                            new Pair<>("bn", "পুশ নোটিফিকেশন চালু করুন — এটি মেসেজিং এবং কলের আরও ভালো ডেলিভারি নিশ্চিত করবে।"),
                            new Pair<>("vi", "Bật thông báo push — điều này đảm bảo tin nhắn và cuộc gọi hoạt động tốt hơn."),
                            new Pair<>("zh-Hans", "开启推送通知 — 这将确保更稳定的消息和通话送达。")
                    ))
            )
    );

    /**
     * Callers supply only escalation and texts. The other fields are fixed: enabled, a 24-hour
     * minimum interval, shown on cold start and not shown on foreground return.
     */
    public PushReminderConfig(Escalation escalation, Map<String, Map<String, String>> texts) {
        this.enabled = true;
        this.minIntervalHours = 24;
        this.escalation = escalation;
        this.showOnColdStart = true;
        this.showOnForegroundReturn = false;
        this.texts = texts;
    }

    /**
     * Localized text for variantKey in lang; falls back to the lower-cased language, then English,
     * then the first entry. Null if the variant is missing.
     */
    public String textFor(String variantKey, String lang) {
        Map<String, String> perLang = texts.get(variantKey);
        if (perLang == null) return null;
        String direct = perLang.get(lang);
        if (direct != null) return direct;
        // The second try lowers the tag with Locale.ROOT, so "EN" finds "en". Stored keys with
        // capitals, such as "zh-Hans", match only on the exact lookup, because lowering gives
        // "zh-hans".
        String lower = lang.toLowerCase(Locale.ROOT);
        direct = perLang.get(lower);
        if (direct != null) return direct;
        // English is the next fallback: for "Sv", the lookups of "Sv" and "sv" both miss, and the
        // "en" text is returned.
        String en = perLang.get("en");
        if (en != null) return en;
        // As a last resort, this takes the first value in the map's iteration order; Kotlin's
        // first throws NoSuchElementException if the variant map is empty.
        return CollectionsKt.first(perLang.values());
    }

    public boolean isEnabled() { return enabled; }
    public Escalation getEscalation() { return escalation; }
    public int getMinIntervalHours() { return minIntervalHours; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares all six fields, using Objects.equals for escalation and texts, so two configs
        // built from distinct but equal maps are equal.
        if (!(o instanceof PushReminderConfig)) return false;
        PushReminderConfig other = (PushReminderConfig) o;
        if (enabled != other.enabled) return false;
        if (minIntervalHours != other.minIntervalHours) return false;
        if (!Objects.equals(escalation, other.escalation)) return false;
        if (showOnColdStart != other.showOnColdStart) return false;
        if (showOnForegroundReturn != other.showOnForegroundReturn) return false;
        return Objects.equals(texts, other.texts);
    }

    @Override
    public int hashCode() {
        // Booleans hash as 1231 or 1237, like Boolean.hashCode, and each field is folded in with a
        // factor of 31. escalation and texts are dereferenced directly, so both must be non-null.
        int result = ((enabled ? 1231 : 1237) * 31 + minIntervalHours) * 31;
        result = (((escalation.hashCode() + result) * 31 + (showOnColdStart ? 1231 : 1237)) * 31
                + (showOnForegroundReturn ? 1231 : 1237)) * 31;
        return texts.hashCode() + result;
    }

    @Override
    public String toString() {
        return "PushReminderConfig(enabled=" + enabled + ", minIntervalHours=" + minIntervalHours
                + ", escalation=" + escalation + ", showOnColdStart=" + showOnColdStart
                + ", showOnForegroundReturn=" + showOnForegroundReturn + ", texts=" + texts + ")";
    }
}
