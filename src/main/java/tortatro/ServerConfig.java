/*
 * Plain holder for a title, a url, name and value arrays, and text.
 */
package tortatro;

public final class ServerConfig {

    String title;
    String url;
    String[] names;
    String[] values;
    String text;

}
