/* Stand-in for the project's missing web.html.HtmlFetcher, a thin front to jsoup (org.jsoup:jsoup,
 * on the class path): connect(url) and fetch(url) both give jsoup's Connection for the url, whose
 * get() fetches and parses the page into a Document. */
package web.html;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public final class HtmlFetcher {
    private HtmlFetcher() {
    }

    public static Connection connect(String url) {
        return Jsoup.connect(url);
    }

    public static Connection fetch(String url) {
        return Jsoup.connect(url);
    }
}
