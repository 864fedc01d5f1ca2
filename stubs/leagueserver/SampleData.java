package leagueserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the league server stand-in (not the real back office): lets the sample data in a data
 * folder be written relative to the day the server runs, so it works in any year.
 * <ul>
 * <li>{@code {{DAY+N|pattern}}} / {@code {{DAY-N|pattern}}}: today plus/minus N days, formatted
 * with the SimpleDateFormat pattern (English names), e.g. {@code {{DAY-1|yyyy-MM-dd}}T09:00:00}
 * or {@code {{DAY-2|EEE, dd MMM yyyy}} 10:00:00 +0000}.</li>
 * <li>{@code {{YEAR}}}: the current year.</li>
 * <li>File names may name a year relative to the current one: {@code Y} is this year,
 * {@code Y-1} last year; the suffix of the weekly form is kept ({@code 2026W} is {@code YW}).</li>
 * </ul>
 */
public class SampleData {

    private static final Pattern DAY = Pattern.compile("\\{\\{DAY([+-]\\d+)\\|([^}]*)\\}\\}");

    /** The decoded value of a query parameter of the request, null when absent. */
    public static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    public static String fill(String text) {
        Matcher m = DAY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
            String date = new SimpleDateFormat(m.group(2), Locale.US).format(day.getTime());
            m.appendReplacement(out, Matcher.quoteReplacement(date));
        }
        m.appendTail(out);
        return out.toString().replace("{{YEAR}}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    }

    /** The file's text with its date tokens filled in. */
    public static String read(File file) throws IOException {
        return fill(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The file named by the year as sent ({@code 2026W_M.json}) or, failing that, by the year
     * relative to this one ({@code YW_M.json}); null when neither exists.
     */
    public static File findByYear(File dir, String year, String suffix) {
        if (year == null) {
            return null;
        }
        File file = new File(dir, year + suffix);
        if (file.isFile()) {
            return file;
        }
        Matcher m = Pattern.compile("(\\d{4})(.*)").matcher(year);
        if (!m.matches()) {
            return null;
        }
        int offset = Integer.parseInt(m.group(1)) - Calendar.getInstance().get(Calendar.YEAR);
        file = new File(dir, "Y" + (offset == 0 ? "" : (offset > 0 ? "+" : "") + offset) + m.group(2) + suffix);
        return file.isFile() ? file : null;
    }
}
