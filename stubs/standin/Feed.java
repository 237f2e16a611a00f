/* Stand-in helper, no library of its own: the small reader that the ExoPlayer and VLC stand-ins share.
 * It fetches the start of a stream and, for an HLS playlist, what the playlist says. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Feed {
    public static final int NO_CONNECTION = -1;
    private static final int HEAD = 32 * 1024;         // only the start of a stream is read
    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public String url;
    public int status = NO_CONNECTION;                  // HTTP status (200 for other URLs); -1: cannot connect or read
    public byte[] head = new byte[0];
    public String text = "";
    public final List<Map<String, String>> media = new ArrayList<>();   // #EXT-X-MEDIA attributes
    public int width, height;                           // first RESOLUTION
    private final List<String> segments = new ArrayList<>();
    private final List<Long> starts = new ArrayList<>(); // ms at which each segment starts
    public long durationMs = -1;                        // -1: live (no #EXT-X-ENDLIST)
    private long total;
    private boolean ended;

    public boolean failed() { return status < 0 || status >= 400; }
    public boolean hls() { return text.startsWith("#EXTM3U"); }

    /** Fetches url; a master playlist's first variant is read as well. */
    public static Feed read(String url, String ua, int connectMs, int readMs, boolean crossRedirects) {
        Feed f = fetch(url, ua, connectMs, readMs, crossRedirects);
        if (f.failed() || !f.hls()) return f;
        String variant = f.parse(f.url, f.text);
        if (variant != null) {
            Feed v = fetch(variant, ua, connectMs, readMs, crossRedirects);
            if (v.failed()) f.status = v.status; else f.parse(v.url, v.text);
        }
        if (f.ended) f.durationMs = f.total;
        return f;
    }

    public static Feed fetch(String url, String ua, int connectMs, int readMs, boolean crossRedirects) {
        Feed f = new Feed();
        try {
            URL u = new URL(url);
            for (int hop = 0; ; hop++) {
                URLConnection c = u.openConnection();
                c.setConnectTimeout(connectMs);
                c.setReadTimeout(readMs);
                if (c instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) c;
                    if (ua != null) h.setRequestProperty("User-Agent", ua);
                    f.status = h.getResponseCode();
                    String loc = h.getHeaderField("Location");   // the JDK follows only same-protocol redirects
                    if (f.status / 100 == 3 && loc != null && crossRedirects && hop < 5) { u = new URL(u, loc); continue; }
                    if (f.failed()) return f;
                } else f.status = 200;
                try (InputStream in = c.getInputStream()) { f.head = in.readNBytes(HEAD); }
                f.url = u.toString();
                f.text = new String(f.head, StandardCharsets.UTF_8);
                return f;
            }
        } catch (IOException | IllegalArgumentException e) {
            f.status = NO_CONNECTION;
            return f;
        }
    }

    /** The URI of the segment that holds ms, or null. */
    public String segmentAt(long ms) {
        for (int i = segments.size() - 1; i >= 0; i--) if (starts.get(i) <= ms) return segments.get(i);
        return null;
    }

    /** Reads one playlist; returns a master playlist's first variant, or null. */
    private String parse(String base, String body) {
        String variant = null;
        boolean inf = false, seg = false;
        for (String l : body.split("\\R")) {
            l = l.trim();
            if (l.startsWith("#EXT-X-MEDIA:")) media.add(attrs(l));
            else if (l.startsWith("#EXT-X-STREAM-INF:")) {
                inf = true;
                String r = attrs(l).get("RESOLUTION");
                if (r != null && width == 0 && r.contains("x")) {
                    width = Integer.parseInt(r.substring(0, r.indexOf('x')));
                    height = Integer.parseInt(r.substring(r.indexOf('x') + 1));
                }
            } else if (l.startsWith("#EXTINF:")) {
                seg = true;
                starts.add(total);
                total += Math.round(Double.parseDouble(l.substring(8).split(",")[0]) * 1000);
            } else if (l.equals("#EXT-X-ENDLIST")) ended = true;
            else if (!l.isEmpty() && !l.startsWith("#")) {
                String u = resolve(base, l);
                if (inf && variant == null) variant = u;
                else if (seg) segments.add(u);
                inf = seg = false;
            }
        }
        return variant;
    }

    private static String resolve(String base, String ref) {
        try { return new URL(new URL(base), ref).toString(); } catch (IOException e) { return ref; }
    }

    private static Map<String, String> attrs(String line) {
        Map<String, String> m = new HashMap<>();
        Matcher a = ATTR.matcher(line.substring(line.indexOf(':') + 1));
        while (a.find()) m.put(a.group(1), a.group(2).replace("\"", ""));
        return m;
    }
}
