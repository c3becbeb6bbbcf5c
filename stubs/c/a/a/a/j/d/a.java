/* Stand-in for the device's recognized text block: a() is its text, lines joined by '\n'. */
package c.a.a.a.j.d;

public class a {
    private final String text;

    a(String text) {
        this.text = text;
    }

    public String a() {
        return text;
    }
}
