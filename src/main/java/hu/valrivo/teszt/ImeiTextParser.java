/*
 * Pulls up to two IMEIs and one serial number out of free text such as label dumps or screen text,
 * and returns them in a Capture. extractAll works in layers: parseLinePairs reads "label: value"
 * lines and label/value line pairs, then the explicit IMEI 1 and IMEI 2 patterns override those
 * slots. After that, every other Luhn-valid labelled or bare 15/16-digit run fills whichever slot
 * is still empty, and a labelled serial is taken only if none was found yet. Every IMEI passes
 * through validImeiOrEmpty, and Capture.normalize does the final pass that removes duplicates,
 * shifts imei2 up and drops serials that look like IMEIs.
 */
package hu.valrivo.teszt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IMEI / gyártási szám kinyerése szöveges címkékből.
 */
public final class ImeiTextParser {

    /**
     * The lookarounds require the match to be a whole run of 15 or 16 digits, so a 17-digit run
     * yields nothing rather than a slice of it.
     */
    private static final Pattern DIGITS_15_16 = Pattern.compile("(?<!\\d)(\\d{15,16})(?!\\d)");

    /**
     * The captured value may contain spaces and hyphens between digit groups (14 to 22
     * characters); validImeiOrEmpty strips them, so grouped values still parse.
     */
    private static final Pattern IMEI1_LABELED = Pattern.compile(
            "(?i)(?:IMEI\\s*1|IMEI1|1(?:st)?\\s*IMEI|IMEI\\s*\\(SIM\\s*1\\)|IMEI\\s*slot\\s*1)\\s*[:#\\-]?\\s*([0-9\\s\\-]{14,22})");
    private static final Pattern IMEI2_LABELED = Pattern.compile(
            "(?i)(?:IMEI\\s*2|IMEI2|2(?:nd)?\\s*IMEI|IMEI\\s*\\(SIM\\s*2\\)|IMEI\\s*slot\\s*2)\\s*[:#\\-]?\\s*([0-9\\s\\-]{14,22})");
    /**
     * Matches generic IMEI, IMEI SV and MEID labels; extractAll collects every match, not just the
     * first.
     */
    private static final Pattern IMEI_ANY_LABELED = Pattern.compile(
            "(?i)(?:IMEI(?:\\s*SV)?|MEID)\\s*[:#\\-]?\\s*([0-9\\s\\-]{14,22})");

    /** Címkézett gyári számok. */
    private static final Pattern LABELED_SN = Pattern.compile(
            "(?i)(?<!\\p{L})(?:Serial(?:\\s*number|\\s*no\\.?|\\s*#)?|Sorozatsz\\u00e1m|Gy\\u00e1ri\\s*sz\\u00e1m|SerialNo|SN|S/N|S\\.N\\.)(?!\\p{L})\\s*[:#\\-]?\\s*([A-Z0-9][A-Z0-9\\-_/]{4,31})");

    /**
     * Mutable result holder in which an empty string means "not found"; the methods here assume
     * the public fields are not null.
     */
    public static final class Capture {
        public String imei1 = "";
        public String imei2 = "";
        public String serial = "";

        public boolean isEmpty() {
            return imei1.isEmpty() && imei2.isEmpty() && serial.isEmpty();
        }

        /** Van-e IMEI vagy serial. */
        public boolean hasIdentity() {
            return !imei1.isEmpty() || !imei2.isEmpty() || !serial.isEmpty();
        }

        /**
         * A new imei1 fills imei1, or becomes imei2 if it differs and imei2 is free; other.imei2
         * replaces imei2 unless it equals imei1; a non-empty serial always replaces ours. Example:
         * {A, "", S1} merged with {B, C, S2} first puts B into imei2, then C overwrites it, giving
         * {A, C, S2} before normalize.
         */
        public void mergeFrom(Capture other) {
            if (other == null) return;
            if (!other.imei1.isEmpty()) {
                if (imei1.isEmpty()) imei1 = other.imei1;
                else if (!imei1.equals(other.imei1) && imei2.isEmpty()) imei2 = other.imei1;
            }
            if (!other.imei2.isEmpty() && !other.imei2.equals(imei1)) imei2 = other.imei2;
            if (!other.serial.isEmpty()) serial = other.serial;
            normalize();
        }

        /**
         * Re-validates both IMEIs, clears imei2 when it duplicates imei1, moves a lone imei2 into
         * imei1, and clears a serial that is implausible or whose digits form a valid IMEI.
         */
        public void normalize() {
            imei1 = validImeiOrEmpty(imei1);
            imei2 = validImeiOrEmpty(imei2);
            if (!imei1.isEmpty() && imei1.equals(imei2)) imei2 = "";
            if (imei1.isEmpty() && !imei2.isEmpty()) {
                imei1 = imei2;
                imei2 = "";
            }
            if (!isPlausibleSerial(serial) || !validImeiOrEmpty(serial).isEmpty()) {
                serial = "";
            }
        }
    }

    private ImeiTextParser() {
    }

    /**
     * Later steps override earlier ones only in the IMEI slots: the labelled IMEI 1/IMEI 2 regexes
     * replace line-pair results, while generic and unlabelled candidates only fill gaps.
     */
    public static Capture extractAll(String text) {
        Capture c = new Capture();
        if (text == null || text.isEmpty()) return c;
        parseLinePairs(text, c);
        Matcher m = IMEI1_LABELED.matcher(text);
        if (m.find()) {
            String v = validImeiOrEmpty(m.group(1));
            if (!v.isEmpty()) c.imei1 = v;
        }
        m = IMEI2_LABELED.matcher(text);
        if (m.find()) {
            String v = validImeiOrEmpty(m.group(1));
            if (!v.isEmpty()) c.imei2 = v;
        }
        // Címkézett (IMEI / MEID) és címkézetlen számsorok — csak Luhn-ellenőrzött értékek
        LinkedHashSet<String> all = new LinkedHashSet<>();
        m = IMEI_ANY_LABELED.matcher(text);
        while (m.find()) {
            String v = validImeiOrEmpty(m.group(1));
            if (!v.isEmpty()) all.add(v);
        }
        // Bare digit runs are added after labelled ones, so a labelled value takes the first free
        // slot; the set keeps first-seen order and drops repeats.
        Matcher dig = DIGITS_15_16.matcher(text);
        while (dig.find()) {
            String v = validImeiOrEmpty(dig.group(1));
            if (!v.isEmpty()) all.add(v);
        }
        List<String> list = new ArrayList<>(all);
        // Example: with imei1 empty and candidates [X, Y], imei1 becomes X and imei2 becomes Y; if
        // imei1 already equals X, imei2 still becomes Y because the loop skips only imei1's value.
        if (c.imei1.isEmpty() && !list.isEmpty()) c.imei1 = list.get(0);
        if (c.imei2.isEmpty()) {
            for (String v : list) {
                if (!v.equals(c.imei1)) {
                    c.imei2 = v;
                    break;
                }
            }
        }
        // The whole-text serial label is a fallback used only when no line-level serial label
        // matched, and only its first match is tried.
        if (c.serial.isEmpty()) {
            m = LABELED_SN.matcher(text);
            if (m.find()) {
                String s = cleanSerial(m.group(1));
                if (isPlausibleSerial(s) && validImeiOrEmpty(s).isEmpty()) {
                    c.serial = s;
                }
            }
        }
        c.normalize();
        return c;
    }

    public static List<String> extractImeis(String text) {
        Capture c = extractAll(text);
        List<String> out = new ArrayList<>();
        if (!c.imei1.isEmpty()) out.add(c.imei1);
        if (!c.imei2.isEmpty()) out.add(c.imei2);
        return out;
    }

    public static String extractSerial(String text) {
        return extractAll(text).serial;
    }

    private static void parseLinePairs(String text, Capture c) {
        // Non-breaking spaces become spaces before trimming; splitting on runs of CR/LF handles
        // both line-ending styles, and blank lines are dropped so the pairing pass sees
        // consecutive non-empty lines.
        String[] lines = text.replace('\u00a0', ' ').split("[\\r\\n]+");
        List<String> parts = new ArrayList<>();
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            parts.add(t);
            int colon = indexOfLabelColon(t);
            // An inline value needs a non-empty label and at least four characters after the
            // colon: "IMEI: 35..." (colon at 4) qualifies, while "IMEI 1:" with nothing after it
            // is left to the pairing pass.
            if (colon > 0 && colon < t.length() - 4) {
                String label = t.substring(0, colon).trim();
                String value = t.substring(colon + 1).trim();
                applyLabelValue(c, label, value);
            }
        }
        // Each line is also tried as the label for the next one, for layouts with the label and
        // value on separate lines; a line that already holds its value is skipped. Later pairs may
        // overwrite imei2 and serial.
        for (int i = 0; i < parts.size() - 1; i++) {
            int colon = indexOfLabelColon(parts.get(i));
            if (colon > 0 && colon < parts.get(i).length() - 4) continue;
            applyLabelValue(c, parts.get(i), parts.get(i + 1));
        }
    }

    /**
     * Returns the earlier of an ASCII colon or a full-width colon (U+FF1A), or -1 if neither
     * occurs.
     */
    private static int indexOfLabelColon(String t) {
        int a = t.indexOf(':');
        int b = t.indexOf('\uFF1A');
        if (a < 0) return b;
        if (b < 0) return a;
        return Math.min(a, b);
    }

    /**
     * The label is lower-cased and stripped of spaces, underscores, hyphens and dots, so "IMEI 1",
     * "IMEI-1" and "imei_1" all become "imei1". The IMEI 2 test runs first, so a label matching
     * both goes to imei2.
     */
    private static void applyLabelValue(Capture c, String labelRaw, String valueRaw) {
        if (labelRaw == null || valueRaw == null) return;
        String label = labelRaw.trim().toLowerCase(Locale.US)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "")
                .replace(".", "");
        String value = valueRaw.trim();
        if (label.contains("imei2") || label.contains("imei(2)") || label.contains("imeislot2")
                || label.contains("imei(sim2)") || label.contains("2ndimei") || label.equals("2imei")) {
            String v = validImeiOrEmpty(value);
            if (!v.isEmpty()) c.imei2 = v;
            return;
        }
        if (label.contains("imei1") || label.contains("imei(1)") || label.contains("imeislot1")
                || label.contains("imei(sim1)") || label.contains("1stimei") || label.equals("1imei")
                || label.equals("imei") || label.equals("imeisv")) {
            // A second distinct plain IMEI label goes to imei2 if that slot is free; a repeat of
            // imei1 is ignored.
            String v = validImeiOrEmpty(value);
            if (!v.isEmpty()) {
                if (c.imei1.isEmpty()) c.imei1 = v;
                else if (!c.imei1.equals(v) && c.imei2.isEmpty()) c.imei2 = v;
            }
            return;
        }
        // MEID-labelled lines store nothing here; IMEI_ANY_LABELED in extractAll still collects
        // their values.
        if (label.contains("meid")) return;
        // Gyártási szám címke — csak ha az érték nem IMEI
        if (label.contains("serialnumber") || label.contains("serialno") || label.equals("serial")
                || label.equals("sn") || label.equals("s/n")
                || label.contains("sorozatsz") || label.contains("gyariszam") || label.contains("gyári")
                || label.contains("gyari")
                || label.equals("seriennummer")
                || label.contains("numérodesérie")
                || label.contains("numrodesrie")) {
            // The value is rejected if its digits alone form a valid IMEI: validImeiOrEmpty drops
            // letters, so "AB490154203237518" counts as an IMEI and is not stored.
            String s = cleanSerial(value);
            if (isPlausibleSerial(s) && validImeiOrEmpty(s).isEmpty()) {
                c.serial = s;
            }
        }
    }

    /**
     * Inner spaces and non-breaking spaces are removed too, so "AB 12 345" becomes "AB12345".
     */
    private static String cleanSerial(String s) {
        if (s == null) return "";
        return s.trim().replace(" ", "").replace("\u00a0", "");
    }

    /**
     * Non-digits are stripped first. Fifteen digits must pass Luhn; for sixteen digits only the
     * first 15 are checked and returned, so the last digit is dropped. Any other length gives an
     * empty string.
     */
    public static String validImeiOrEmpty(String raw) {
        if (raw == null) return "";
        String d = raw.replaceAll("\\D", "");
        if (d.length() == 15 && luhnOk(d)) return d;
        if (d.length() == 16 && luhnOk(d.substring(0, 15))) return d.substring(0, 15);
        return "";
    }

    /**
     * Only 15-character all-digit strings qualify. Digits at odd indices are doubled, and 9 is
     * subtracted from any result above 9. Example: 490154203237518 sums to 30 from its undoubled
     * digits and 30 from its doubled ones, 60 in total, so it passes.
     */
    public static boolean luhnOk(String num) {
        if (num == null || num.length() != 15) return false;
        int total = 0;
        for (int i = 0; i < 15; i++) {
            int d = num.charAt(i) - '0';
            if (d < 0 || d > 9) return false;
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            total += d;
        }
        return total % 10 == 0;
    }

    /**
     * The trimmed length must be 5 to 32, placeholder words are refused, and the value must start
     * with a letter or digit and continue with letters, digits, -, _ or /.
     */
    public static boolean isPlausibleSerial(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.length() < 5 || t.length() > 32) return false;
        String low = t.toLowerCase(Locale.US);
        if (low.equals("unknown") || low.equals("null") || low.equals("n/a")) return false;
        if (low.equals("0123456789abcdef")) return false;
        if (low.equals("serial") || low.equals("number") || low.equals("imei")) return false;
        return t.matches("(?i)[A-Z0-9][A-Z0-9\\-_/]{4,31}");
    }
}
