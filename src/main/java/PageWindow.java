import java.util.Vector;

/**
 * One browser window: the URL with its back history, and the loaded page laid out in lines for the
 * canvas width, each line holding at most one link.
 */
final class PageWindow {
    private final MainCanvas canvas;
    String url = "";
    final Vector history = new Vector();
    String title = null;
    /** Laid-out text lines, with the index into links of each line's link, or -1. */
    Vector lines = new Vector();
    Vector lineLinks = new Vector();
    Vector links = new Vector();
    int top = 0;
    int focus = -1;
    boolean loading = false;
    /** Index into progressStrings. */
    int status = 0;
    // The last page loaded (or its error text), kept to lay it out again for a new width.
    private String source = "";
    // Layout state while a page is laid out.
    private StringBuffer line;
    private int lineLink;
    private int width;

    private static final String BREAKS = " br p div li tr h1 h2 h3 h4 h5 h6 ";
    private static final String[] ENTITIES = {"amp", "lt", "gt", "quot", "nbsp"};

    PageWindow(MainCanvas c) {
        canvas = c;
    }

    void open(String url) {
        if (!Util.isEmpty(this.url)) history.addElement(this.url);
        this.url = url;
        new ActionThread(0, this).start();
    }

    /** Load: hands the current URL to the network queue. */
    void load() {
        loading = true;
        status = 0;
        TaskManager.add(new Task(url, this));
        canvas.requestRedraw();
    }

    /** Back: loads the previous URL without pushing the current one. */
    void back() {
        if (history.isEmpty()) return;
        url = (String)history.lastElement();
        history.removeElementAt(history.size() - 1);
        load();
    }

    /** Lays the last loaded page out again for the canvas width, after a rotation. */
    void relayout() {
        layout();
        canvas.requestRedraw();
    }

    void loaded(int code, String text) {
        String[] e = WebClient.loadErrorStrings;
        if (code == 200) source = text;
        else if (code == -1) source = e[0] + "<br>" + e[1] + text + "<br>" + e[3];
        else source = e[0] + "<br>" + e[2] + code + "<br>" + e[4];
        top = 0;
        focus = -1;
        layout();
        loading = false;
        canvas.requestRedraw();
    }

    private void layout() {
        lines = new Vector();
        lineLinks = new Vector();
        links = new Vector();
        title = null;
        line = new StringBuffer();
        lineLink = -1;
        width = canvas.getWidth() - 4;
        String html = source;
        String lower = html.toLowerCase();
        int i = 0;
        while (i < html.length()) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = html.length();
            addText(decode(html.substring(i, lt)));
            int gt = html.indexOf('>', lt);
            if (gt < 0) break;
            String tag = lower.substring(lt + 1, gt);
            int end = 0;
            while (end < tag.length() && tag.charAt(end) > ' ' && (end == 0 || tag.charAt(end) != '/')) end++;
            String name = tag.substring(0, end);
            i = gt + 1;
            if (name.equals("title") || name.equals("script") || name.equals("style")) {
                // The content runs to the closing tag; only the title's is kept.
                int close = lower.indexOf("</" + name, i);
                if (close < 0) close = html.length();
                if (name.equals("title")) title = decode(html.substring(i, close)).trim();
                i = close;
            } else if (name.equals("a") && tag.indexOf("href") >= 0) {
                newLine();
                links.addElement(resolve(decode(attribute(html.substring(lt + 1, gt), tag.indexOf("href")))));
                lineLink = links.size() - 1;
            } else if (name.equals("/a")) {
                newLine();
                lineLink = -1;
            } else if (BREAKS.indexOf(" " + (name.startsWith("/") ? name.substring(1) : name) + " ") >= 0) {
                newLine();
            }
        }
        newLine();
        if (top >= lines.size()) top = 0;
    }

    // The value of the attribute whose name starts at from, quoted or not.
    private static String attribute(String tag, int from) {
        int i = tag.indexOf('=', from) + 1;
        while (i < tag.length() && tag.charAt(i) == ' ') i++;
        char quote = i < tag.length() ? tag.charAt(i) : ' ';
        if (quote == '"' || quote == '\'') i++;
        else quote = ' ';
        int end = tag.indexOf(quote, i);
        return tag.substring(i, end < 0 ? tag.length() : end);
    }

    private static String decode(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 8) {
                String name = s.substring(i + 1, semi);
                int k = ENTITIES.length - 1;
                while (k >= 0 && !name.equals(ENTITIES[k])) k--;
                if (k >= 0) {
                    c = "&<>\" ".charAt(k);
                    i = semi;
                } else if (name.charAt(0) == '#') {
                    try {
                        c = (char)Integer.parseInt(name.substring(1));
                        i = semi;
                    } catch (NumberFormatException ex) {}
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    // Adds the words of a text run, collapsing white space and wrapping at the canvas width.
    private void addText(String text) {
        int i = 0;
        while (i < text.length()) {
            while (i < text.length() && text.charAt(i) <= ' ') i++;
            int start = i;
            while (i < text.length() && text.charAt(i) > ' ') i++;
            if (i == start) break;
            String word = text.substring(start, i);
            if (line.length() > 0 && Painter.font.stringWidth(line.toString() + " " + word) > width) newLine();
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
    }

    private void newLine() {
        if (line.length() == 0) return;
        lines.addElement(line.toString());
        lineLinks.addElement(new Integer(lineLink));
        line = new StringBuffer();
    }

    // Resolves a link against the page URL: absolute, root-relative or relative.
    private String resolve(String href) {
        if (href.indexOf("://") >= 0) return href;
        int host = url.indexOf("://") + 3;
        int path = url.indexOf('/', host);
        if (path < 0) return url + (href.startsWith("/") ? "" : "/") + href;
        if (href.startsWith("/")) return url.substring(0, path) + href;
        return url.substring(0, url.lastIndexOf('/') + 1) + href;
    }
}
